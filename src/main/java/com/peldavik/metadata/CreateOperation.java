/*
 * Defers a create request: deliver asks the owner's store to create the named entry with the given
 * mode and passes the store's result to the callback.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

class CreateOperation extends RpcRequest {

    final ByteString name;
    final int mode;
    final MetadataRequests owner;

    CreateOperation(MetadataRequests owner, String methodName, int admittedOffset, TrackedOperation trackedOperation,
            ByteString name, int mode) {
        super(methodName, admittedOffset, trackedOperation);
        this.owner = owner;
        this.name = name;
        this.mode = mode;
    }

    @Override
    public void deliver(Callback callback) {
        try {
            // Only ErrorResponseException is mapped to a failure; anything else thrown by create
            // propagates out of deliver without invoking the callback.
            callback.onSuccess(owner.store.create(name, mode));
        } catch (ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        }
    }

}
