/*
 * Defers the delete of a named entry charged to a usage accumulator. deliver runs the store delete
 * and then reports success with a null result. Store error responses go to onFailure unchanged,
 * while a retryable store failure is reported as the request limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.accounting.UsageAccumulator;

class DeleteOperation extends RpcRequest {

    final UsageAccumulator handle;
    final ByteString name;
    final MetadataRequests owner;

    DeleteOperation(MetadataRequests owner, String methodName, int admittedOffset, TrackedOperation trackedOperation,
            UsageAccumulator handle, ByteString name) {
        super(methodName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.handle = handle;
        this.name = name;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            owner.store.delete(handle, name);
            // Reached only after delete returns normally, so a failed delete never signals
            // success.
            callback.onSuccess(null);
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException ex) {
            // The retryable exception is not passed on; callers see the same overload response as
            // a limited request.
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
