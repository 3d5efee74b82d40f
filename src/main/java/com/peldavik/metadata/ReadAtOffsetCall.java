/*
 * A queued RPC request that reads file metadata for a name at a given version and answers
 * synchronously. On success the callback gets the looked-up value. An ErrorResponseException sends
 * the exception's error response, and a RetryableException sends the limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;

/**
 * Calls store.getFileMetadata with the volume id and file id and returns the result synchronously.
 */
class ReadAtOffsetCall extends RpcRequest {

    /**
     * Holds the filename argument, not the request name that the constructor passes to super.
     */
    final ByteString name;
    final long version;
    final MetadataRequests service;

    ReadAtOffsetCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, ByteString filename,
            long version) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.name = filename;
        this.version = version;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            // The store's result goes to onSuccess directly; if getFileMetadata throws, onSuccess
            // is not called.
            delegateCallback.onSuccess(service.store.getFileMetadata(name, version));
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        } catch (RetryableException exception) {
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
