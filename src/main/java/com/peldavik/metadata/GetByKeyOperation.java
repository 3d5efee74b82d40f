/*
 * Defers a lookup by key: deliver returns the store's getByKey result through onSuccess, and turns
 * an ErrorResponseException into onFailure with its error response.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

class GetByKeyOperation extends RpcRequest {

    final ByteString key;
    final MetadataRequests owner;

    GetByKeyOperation(MetadataRequests owner, String methodName, int admittedOffset, TrackedOperation trackedOperation,
            ByteString key) {
        super(methodName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            // Any exception other than ErrorResponseException propagates out of deliver without
            // the callback being called.
            callback.onSuccess(owner.store.getByKey(key));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        }
    }
}
