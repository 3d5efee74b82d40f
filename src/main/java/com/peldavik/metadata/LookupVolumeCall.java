package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Disconnects a mirrored volume by uuid and returns the result synchronously.
 */
class LookupVolumeCall extends RpcRequest {

    /**
     * Set from volumeUuid; the constructor's name argument belongs to the request.
     */
    final String volumeUuid;
    final MetadataRequests service;

    LookupVolumeCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, String volumeUuid) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        // A store error response goes to the client unchanged.
        try {
            delegateCallback.onSuccess(service.store.disconnectMirroredVolume(volumeUuid));
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
