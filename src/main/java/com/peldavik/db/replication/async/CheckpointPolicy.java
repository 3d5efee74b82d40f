package com.peldavik.db.replication.async;

/**
 * Prepares the local side before a mirror subscription takes over a pulled checkpoint.
 */
public interface CheckpointPolicy {

    /**
     * Called before the subscription takes over the pulled checkpoint.
     */
    void prepare();
}
