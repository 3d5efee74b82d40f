package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;

/**
 * Connects a subscription's change stream again after the backoff; the previous failure is told
 * to the source in the log line of the new subscribe.
 */
class ResubscribeTask implements Runnable {
    final DbChangeStreamManager manager;
    final ReplicationSubscription subscription;
    final RPC.RPCHeader.ErrorResponse prevFailure;

    ResubscribeTask(DbChangeStreamManager manager, ReplicationSubscription subscription,
            RPC.RPCHeader.ErrorResponse prevFailure) {
        this.manager = manager;
        this.subscription = subscription;
        this.prevFailure = prevFailure;
    }

    @Override
    public void run() {
        // The earlier failure goes along, so the new subscribe's log line can name it.
        manager.connectSubscription(subscription, prevFailure);
    }
}
