/*
 * Wraps a store read of one volume's metadata layout version as a queued RPC request, so deliver
 * runs the lookup and passes either the value or the store's error response to the callback it
 * receives.
 */
package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Returns store.getMetadataLayoutVersion for a volume uuid.
 */
class GetVolumeStatusCall extends RpcRequest {

    final String volumeUuid;
    final MetadataRequests service;

    GetVolumeStatusCall(MetadataRequests service, String name,
            int priority, TrackedOperation trackedOperation,
            String volumeUuid) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        // Store error responses go to the client unchanged; no retryable case is handled here.
        try {
            // onSuccess is reached only when the lookup returns; a thrown ErrorResponseException
            // skips it and takes the catch branch instead.
            delegateCallback.onSuccess(
                    service.store.getMetadataLayoutVersion(volumeUuid));
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
