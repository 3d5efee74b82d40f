/*
 * Cancellation flag that keeps the reason given to cancel; before any cancel, the reason is null.
 */
package com.peldavik.db.replication.async;

import com.peldavik.db.task.CancellableTask;

class TerminableTask implements CancellableTask {
    private volatile String terminationReason;
    private volatile boolean terminated;

    @Override
    public void cancel(String reason) {
        // The reason is written before the volatile flag, so a reader that sees the flag set also
        // sees the reason.
        this.terminationReason = reason;
        this.terminated = true;
    }

    @Override
    public boolean isCancelRequested() {
        return terminated;
    }

    @Override
    public String getCancelReason() {
        return terminationReason;
    }
}
