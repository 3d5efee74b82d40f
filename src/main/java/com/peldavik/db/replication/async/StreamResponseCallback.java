/*
 * Callback passed to subscription.processChanges for each received buffer of changes. Success
 * needs no action, and an error sends the subscription into the manager's failure handling.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Reports failures while processing received changes to the manager.
 */
class StreamResponseCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final ReplicationSubscription subscription;
    final DbChangeStreamManager manager;

    StreamResponseCallback(DbChangeStreamManager manager, ReplicationSubscription subscription) {
        this.manager = manager;
        this.subscription = subscription;
    }

    @Override
    public void handle(Void result) {
        // nothing to do on success
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse failure) {
       // connectFailure is false because the stream was already running; the manager frees the
       // database name and either retries or removes the metric.
       manager.handleFailure(subscription, failure, false);
    }
}
