/*
 * Releases one permit on the shared semaphore per replica state change, so a thread acquiring N
 * permits waits for N changes.
 */
package com.peldavik.db.replication;

import java.util.concurrent.Semaphore;

class SemaphoreListener implements ReplicaStateListener {
    final  ReplicationManager manager;
    final Semaphore semaphore;

    SemaphoreListener(ReplicationManager manager, Semaphore semaphore) {
        this.manager = manager;
        this.semaphore = semaphore;
    }

    @Override
    public void onStateChange(ReplicaStateChange replicaSnapshot) {
        semaphore.release();
    }
}
