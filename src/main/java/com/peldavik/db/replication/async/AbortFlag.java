/*
 * Cancellation flag for the asynchronous update subscriber: cancel sets it and ignores the reason
 * it is given, and getCancelReason returns one fixed text whether or not cancel was called.
 */
package com.peldavik.db.replication.async;

import com.peldavik.db.task.CancellableTask;

/**
 * Cancellation flag that always reports the same termination reason.
 */
class AbortFlag implements CancellableTask {
    private boolean terminated;

    @Override
    public void cancel(String reason) {
       terminated = true;
    }

    @Override
    public boolean isCancelRequested() {
        return terminated;
    }

    @Override
    public String getCancelReason() {
        return "asynchronous update subscriber was terminated";
    }
}
