/*
 * Request that clears one file's stub in the MetadataStore held by its MetadataRequests owner.
 * MetadataRequests.clearFileStub creates it with the volume id bytes and the file id, then queues
 * it on the limiter.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

class ClearFileStubTask extends RpcRequest {
        final ByteString key;
        final long id;
        final MetadataRequests owner;

        ClearFileStubTask(MetadataRequests owner, String requester, int taskPriority,
                          TrackedOperation operation, ByteString key, long id) {
            super(requester, taskPriority, operation);
            this.owner = owner;
            this.key = key;
            this.id = id;
        }

        @Override
        public void deliver(Callback callback) {
            // The store call is synchronous, so success is reported with null only after it
            // returns. A RetryableException is reported as the limiter's overload response rather
            // than rethrown.
            try {
                owner.store.clearFileStub(key, id);
                callback.onSuccess(null);
            } catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
            } catch (RetryableException e) {
                callback.onFailure(LocalRequestLimiter.overloadResponse());
            }
        }
}
