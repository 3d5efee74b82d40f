package com.peldavik.db.replication.async;

/**
 * Starts the checkpoint pull of a subscription again after the backoff of a failed pull.
 */
class PullRetryTask implements Runnable {
    final CheckpointPuller puller;
    final ReplicationSubscription subscription;

    PullRetryTask(CheckpointPuller puller, ReplicationSubscription subscription) {
        this.puller = puller;
        this.subscription = subscription;
    }

    @Override
    public void run() {
        // A subscription terminated during the backoff is not pulled again, and the retry ends
        // here.
        if (!subscription.isTerminated()) {
            puller.startPull(subscription);
        }
    }
}
