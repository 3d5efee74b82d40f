/*
 * A queued RPC request that asks the store to create a checkpoint for a volume handle, handing it
 * the callback to report the result. Synchronous failures are answered here, and a database
 * threshold error is treated the same as a retryable one.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database2.Database;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

class ResolveCall extends RpcRequest {

    final ByteString handle;
    final MetadataRequests service;

    ResolveCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, ByteString handle) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.handle = handle;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.createVolumeCheckpoint(handle, delegateCallback);
        } catch (ErrorResponseException exception) {
            // Error responses are compared with equals, so an exception carrying the same response
            // as Database.THRESHOLD_EXCEEDED_ERROR is reported as overload, like a
            // RetryableException. Any other error response is passed through unchanged.
            if (exception.getErrorResponse().equals(Database.THRESHOLD_EXCEEDED_ERROR.getErrorResponse())) {
                delegateCallback.onFailure(
                        LocalRequestLimiter.overloadResponse());
            } else {
                delegateCallback.onFailure(exception.getErrorResponse());
            }
        } catch (RetryableException exception) {
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
