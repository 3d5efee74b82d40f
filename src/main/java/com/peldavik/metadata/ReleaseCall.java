/*
 * A queued RPC request that has the store erase a snapshot file given by file id and offset.
 * deliver hands the callback to store.eraseSnapshotFile, which reports the outcome.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class ReleaseCall extends RpcRequest {

    final ByteString fileId;
    final long offset;
    final MetadataRequests service;

    ReleaseCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, ByteString fileId, long offset) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.fileId = fileId;
        this.offset = offset;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.eraseSnapshotFile(fileId, offset, delegateCallback);
        } catch (RetryableException exception) {
            // A RetryableException thrown before the store takes over is mapped to the limiter's
            // overload response instead of propagating.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
