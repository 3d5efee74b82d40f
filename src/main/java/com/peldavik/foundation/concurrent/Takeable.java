package com.peldavik.foundation.concurrent;

/**
 * Represents an object from which elements are taken.
 */
public interface Takeable {
    /**
     * Blocks until an element is available or the thread is interrupted.
     */
    public Object take() throws InterruptedException;
}
