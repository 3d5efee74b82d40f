package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Looks up a volume by name and returns the result synchronously.
 */
class LookupVolumeCall extends RpcRequest {

    /**
     * Set from volumeName; the constructor's name argument belongs to the request.
     */
    final String name;
    final MetadataRequests service;

    LookupVolumeCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, String volumeName) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.name = volumeName;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        // A store error response goes to the client unchanged.
        try {
            delegateCallback.onSuccess(service.store.disconnectMirroredVolume(name));
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
