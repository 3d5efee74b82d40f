/*
 * Defers a lookup by name at a given generation; deliver passes the store's getByName result to
 * onSuccess. An error response from the store goes to onFailure as is, and a retryable failure
 * becomes the request limiter's overload response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

class GetByNameOperation extends RpcRequest {

    final ByteString name;
    /**
     * Passed through to getByName unchanged; this class does not check it.
     */
    final long generation;
    final MetadataRequests owner;

    GetByNameOperation(MetadataRequests owner, String methodName, int admittedOffset, TrackedOperation trackedOperation,
            ByteString name, long generation) {
        super(methodName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.name = name;
        this.generation = generation;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            callback.onSuccess(owner.store.getByName(name, generation));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        } catch (RetryableException ex) {
            callback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }
}
