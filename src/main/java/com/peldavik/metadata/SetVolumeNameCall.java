package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Reports the catch-up of the volume replica on the device as finished; success is signalled with a
 * null result.
 */
class SetVolumeNameCall extends RpcRequest {

    final long deviceId;
    /**
     * Set from volumeUuid; the constructor's name is the request name given to super.
     */
    final String volumeUuid;
    final MetadataRequests service;

    SetVolumeNameCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, long deviceId, String volumeUuid) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.deviceId = deviceId;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        // onSuccess runs only after syncLocalReplica returns without throwing.
        try {
            service.store.syncLocalReplica(deviceId, volumeUuid);
            delegateCallback.onSuccess(null);
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
