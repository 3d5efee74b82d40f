/*
 * Dispatches one log batch to the manager's subscriptions and reports to the caller's callback
 * once. It reports success with null after dispatchBatch returns, the exception's error response
 * if dispatch throws, or the queue's error if the task cannot run.
 */
package com.peldavik.replication.subscription;

import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Hands a written batch to the subscriptions of its database, on the database's shard of the
 * event queue.
 */
class PublishEvent extends NamedTask {
    final ReplicationSubscriptionManager manager;
    final LogBatch batch;
    final Callback callback;

    PublishEvent(ReplicationSubscriptionManager manager, String dbName, LogBatch batch, Callback callback) {
        super(dbName);
        this.manager = manager;
        this.batch = batch;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            manager.dispatchBatch(batch);
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            // Returning here keeps onSuccess from also being called after a failure.
            return;
        }
        callback.onSuccess(null);
    }

    @Override
    public void onError(Object error) {
        callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
