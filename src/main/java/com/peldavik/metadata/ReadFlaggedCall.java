/*
 * A queued RPC request that has the store forget an orphaned file for a file id and offset. The
 * isFile flag is forwarded unchanged, and the callback is handed to store.forgetOrphanedFile,
 * which reports the result.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class ReadFlaggedCall extends RpcRequest {

    final ByteString fileId;
    final long offset;
    /**
     * Passed straight to forgetOrphanedFile; this class does not branch on it.
     */
    final boolean isFile;
    final MetadataRequests service;

    ReadFlaggedCall(MetadataRequests service, String name, int priority,
                    TrackedOperation trackedOperation, ByteString fileId,
                    long offset, boolean isFile) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.fileId = fileId;
        this.offset = offset;
        this.isFile = isFile;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.forgetOrphanedFile(fileId, offset, isFile,
                    delegateCallback);
        } catch (RetryableException exception) {
            // A synchronous RetryableException becomes the limiter's overload response.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
