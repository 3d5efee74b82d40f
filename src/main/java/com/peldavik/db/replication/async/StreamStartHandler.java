/*
 * Response callback of the change stream RPC. Each response is wrapped, together with the
 * subscription's database name, in a StreamResponseTask that is handed to the manager's shard
 * locker.
 */
package com.peldavik.db.replication.async;

import com.peldavik.foundation.pbrpc.client.ResponseCallback;
import com.peldavik.foundation.pbrpc.client.RpcControl;

/**
 * Hands responses of the change stream over to the shard locker for processing.
 */
class StreamStartHandler implements ResponseCallback {
    final ReplicationSubscription subscription;
    final DbChangeStreamManager manager;

    StreamStartHandler(DbChangeStreamManager manager, ReplicationSubscription subscription) {
        this.manager = manager;
        this.subscription = subscription;
    }

    @Override
    public void handleResponse(RpcControl rpcControl) {
        // The database name is read from the subscription each time a response arrives.
        manager.shardLocker.lockShard(new StreamResponseTask(this, subscription.getDatabaseName(), rpcControl));
    }
}
