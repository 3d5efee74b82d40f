/*
 * Defers a lookup of a name together with a usage accumulator; deliver hands the store's lookup
 * result to onSuccess, or the error response to onFailure.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.accounting.UsageAccumulator;

class LookupOperation extends RpcRequest {

    final ByteString name;
    final UsageAccumulator handle;
    final MetadataRequests owner;

    LookupOperation(MetadataRequests owner, String methodName, int admittedOffset, TrackedOperation trackedOperation,
            ByteString name, UsageAccumulator handle) {
        super(methodName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.name = name;
        this.handle = handle;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            // Only ErrorResponseException is mapped; there is no RetryableException branch as in
            // the update and delete operations, so other exceptions propagate out of deliver.
            callback.onSuccess(owner.store.lookup(name, handle));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        }
    }
}
