package com.peldavik.foundation.concurrent;

/** Something pending (a task, a request) that can be cancelled. */
public interface Cancellable {

    /** For what cannot be cancelled any more: cancelling it has no effect. */
    Cancellable NOOP = new NoOpHandle();

    /**
     * Stops what is still pending; on NOOP it has no effect.
     */
    void cancel();
}
