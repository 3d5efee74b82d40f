/*
 * Completes the unsubscribe of a replaced subscription in DbChangeStreamManager.subscribe by
 * scheduling the new subscription's resubscribe with backoff and no previous failure.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReSubscribeCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final ReplicationSubscription subscription;
    final DbChangeStreamManager manager;

    ReSubscribeCallback(DbChangeStreamManager manager, ReplicationSubscription subscription) {
        this.manager = manager;
        this.subscription = subscription;
    }

    @Override
    public void handle(Void result) {
        manager.scheduleResubscribe(subscription, null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse failure) {
        // An error while closing the old stream is handled like success, so the new subscription
        // is still scheduled to connect.
        manager.scheduleResubscribe(subscription, null);
    }
}
