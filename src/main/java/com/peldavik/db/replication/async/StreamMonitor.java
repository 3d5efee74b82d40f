package com.peldavik.db.replication.async;

/**
 * Is told the progress of the mirror streams: when a stream's local database is ready, when a
 * stream idles, finishes or is removed.
 */
public interface StreamMonitor {

    void markReady();

    void recordIdle(String streamId);

    /**
     * aborted separates a stream that was aborted from one that ended normally.
     */
    void finish(String streamId, boolean aborted);

    void remove(String streamId);
}
