/*
 * A queued RPC request that stores the given limit as the metadata layout version of a volume,
 * through store.setMetadataLayoutVersion, and acknowledges with a null result.
 */
package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

class SetVolumeLimitCall extends RpcRequest {

    final String volumeUuid;
    final int limit;
    final MetadataRequests service;

    SetVolumeLimitCall(MetadataRequests service, String name,
            int priority, TrackedOperation trackedOperation,
            String volumeUuid, int limit) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeUuid = volumeUuid;
        this.limit = limit;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.setMetadataLayoutVersion(volumeUuid, limit);
            // Runs only after the store call returns normally.
            delegateCallback.onSuccess(null);
        } catch (ErrorResponseException exception) {
            // ErrorResponseException is the only failure mapped to onFailure here; other
            // exceptions propagate out of deliver.
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
