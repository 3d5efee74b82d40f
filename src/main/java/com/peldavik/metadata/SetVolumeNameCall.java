package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Renames a volume; success is signalled with a null result.
 */
class SetVolumeNameCall extends RpcRequest {

    final long volumeId;
    /**
     * Set from newName; the constructor's name is the request name given to super.
     */
    final String name;
    final MetadataRequests service;

    SetVolumeNameCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, long volumeId, String newName) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeId = volumeId;
        this.name = newName;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        // onSuccess runs only after syncLocalReplica returns without throwing.
        try {
            service.store.syncLocalReplica(volumeId, name);
            delegateCallback.onSuccess(null);
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
