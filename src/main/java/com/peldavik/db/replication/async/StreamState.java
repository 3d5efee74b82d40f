package com.peldavik.db.replication.async;

/**
 * States of an asynchronous replication subscription.
 */
public enum StreamState {

    /**
     * Initial state.
     */
    INITIAL,
    /**
     * Stream was started.
     */
    STREAM_STARTED,
    /**
     * Pulling of state via a checkpoint is running.
     */
    PULLING_CHECKPOINT,
    /**
     * Local database is ready.
     */
    LOCAL_DATABASE_READY,
    /**
     * Subscription was terminated.
     */
    TERMINATED;
}
