/*
 * A queued RPC request whose deliver runs store.deleteVolume synchronously and completes the
 * callback in the same call.
 */
package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Deletes a volume by uuid and acknowledges with a null result.
 */
class DeleteVolumeCall extends RpcRequest {

    final String volumeUuid;
    final MetadataRequests service;

    DeleteVolumeCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, String volumeUuid) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.deleteVolume(volumeUuid);
            // Reached only if deleteVolume returned normally; the null value is the whole
            // acknowledgement.
            delegateCallback.onSuccess(null);
        } catch (ErrorResponseException exception) {
            // An ErrorResponseException is reported as its own error response; any other exception
            // propagates out of deliver.
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
