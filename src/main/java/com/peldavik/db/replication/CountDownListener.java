/*
 * Counts the shared latch down once per replica state change, so a thread awaiting a latch of 2
 * resumes after two changes.
 */
package com.peldavik.db.replication;

import java.util.concurrent.CountDownLatch;

class CountDownListener implements ReplicaStateListener {
    final  ReplicationManager manager;
    final CountDownLatch latch;

    CountDownListener(ReplicationManager manager, CountDownLatch latch) {
        this.manager = manager;
        this.latch = latch;
    }

    @Override
    public void onStateChange(ReplicaStateChange replicaSnapshot) {
        latch.countDown();
    }
}
