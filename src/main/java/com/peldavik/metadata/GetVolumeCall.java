/*
 * A queued RPC request, keyed by a device id, whose deliver reads volume uuids from the store
 * synchronously and completes the callback with them.
 */
package com.peldavik.metadata;

import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Returns store.syncLocalVolumeUuids for a metadata device id. There is no RetryableException handling here,
 * unlike the database-backed calls.
 */
class GetVolumeCall extends RpcRequest {

    final long deviceId;
    final MetadataRequests service;

    GetVolumeCall(MetadataRequests service, String name, int priority,
                  TrackedOperation trackedOperation, long deviceId) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.deviceId = deviceId;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            // The store's return value is passed to onSuccess as is, with no conversion here.
            delegateCallback.onSuccess(service.store.syncLocalVolumeUuids(deviceId));
        } catch (ErrorResponseException exception) {
            // Failures reported as ErrorResponseException reach the client as the exception's own
            // error response.
            delegateCallback.onFailure(exception.getErrorResponse());
        }
    }

}
