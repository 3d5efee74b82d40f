package com.peldavik.db.task;

/**
 * A replication task that can be asked to stop, with the reason why; the work it started checks
 * the request and gives up.
 */
public interface CancellableTask {

    void cancel(String reason);

    /**
     * Only the request. The work it started may still be running while this is true.
     */
    boolean isCancelRequested();

    String getCancelReason();
}
