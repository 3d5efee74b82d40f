package com.peldavik.db.replication;

/**
 * Is told each change of a database replica's replication state.
 */
public interface ReplicaStateListener {

    /**
     * With ReplicaStateStore, called on its single notifier thread, one change at a time.
     */
    void onStateChange(ReplicaStateChange state);
}
