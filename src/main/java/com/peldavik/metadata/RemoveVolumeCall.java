/*
 * A queued RPC request whose deliver runs the store reset synchronously and completes the callback
 * itself before returning.
 */
package com.peldavik.metadata;

import com.peldavik.database.transaction.RetryableException;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Resets the snapshots and accounting of a volume by uuid and acknowledges with a null result.
 */
class RemoveVolumeCall extends RpcRequest {

    final String volumeUuid;
    final MetadataRequests service;

    RemoveVolumeCall(MetadataRequests service, String name, int priority,
            TrackedOperation trackedOperation, String volumeUuid) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.resetVolumeSnapshotsAndAccounting(volumeUuid);
            // Reached only after resetVolumeSnapshotsAndAccounting returns normally, so a null
            // result means the reset finished.
            delegateCallback.onSuccess(null);
        } catch (ErrorResponseException exception) {
            // Store errors reach the client as the exception's own error response.
            delegateCallback.onFailure(exception.getErrorResponse());
        } catch (RetryableException exception) {
            // A RetryableException is not retried here; the client receives the limiter's overload
            // response instead.
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
