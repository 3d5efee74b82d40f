package com.peldavik.registry.publisher;

/**
 * Told after a committed transaction changed the records it listens to.
 */
public interface ChangeListener {

    /**
     * Takes no records; the listener reads the changed ones, which are committed by then.
     */
    void notifyChanged();
}
