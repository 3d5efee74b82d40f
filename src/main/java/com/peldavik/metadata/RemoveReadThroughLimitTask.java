/*
 * Request built by MetadataRequests.removeReadThroughLimit that removes the read-through limit for
 * one volume id and inode id through the owner's MetadataStore.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class RemoveReadThroughLimitTask extends RpcRequest {
    final ByteString key;
    final long id;
    final MetadataRequests owner;

    RemoveReadThroughLimitTask(MetadataRequests owner, String requester, int taskPriority,
                               TrackedOperation operation, ByteString key, long id) {
        super(requester, taskPriority, operation);
        this.owner = owner;
        this.key = key;
        this.id = id;
    }

    @Override
    public void deliver(Callback callback) {
        // The callback is passed to the store, which completes it; only a RetryableException
        // thrown before that is turned into the limiter's overload response here.
        try {
            owner.store.removeReadThroughLimit(key, id, callback);
        } catch (RetryableException e) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
