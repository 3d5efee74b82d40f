/*
 * A queued RPC request that asks the store to unlink a file. It passes the file id, offset and
 * size together with the callback, so store.unlinkFile reports success or failure.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class ReadRangeCall extends RpcRequest {

    final ByteString fileId;
    final long offset;
    /**
     * Forwarded as is; no check between offset and size is made here.
     */
    final long size;
    final MetadataRequests service;

    ReadRangeCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, ByteString fileId, long offset,
            long size) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.fileId = fileId;
        this.offset = offset;
        this.size = size;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.unlinkFile(fileId, offset, size, delegateCallback);
        } catch (RetryableException exception) {
            // Only a RetryableException thrown synchronously is handled here, as an overload
            // response.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
