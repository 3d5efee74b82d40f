/*
 * A queued RPC request that asks the store to erase a directory backlink for a file id at an
 * anchor value. deliver hands its callback to store.eraseDirectoryBacklink, which reports the
 * outcome, so success is never signalled here.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class ListCall extends RpcRequest {

    final ByteString fileId;
    final long anchor;
    final MetadataRequests service;

    ListCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, ByteString fileId,
            long anchor) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.fileId = fileId;
        this.anchor = anchor;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.eraseDirectoryBacklink(fileId, anchor, delegateCallback);
        } catch (RetryableException exception) {
            // Only a RetryableException thrown before the store takes over is answered here,
            // mapped to the limiter's overload response rather than passed through.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
