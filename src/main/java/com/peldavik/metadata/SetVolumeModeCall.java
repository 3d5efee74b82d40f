/*
 * A queued RPC request that sets a volume's mode, together with an int limit, in the store and
 * answers synchronously. A null onSuccess acknowledges the change. Store errors become their own
 * error responses, and a RetryableException becomes the limiter's overload response.
 */
package com.peldavik.metadata;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.RpcRequest;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MRCMANAGEMENT.VolumeMode;

class SetVolumeModeCall extends RpcRequest {

    final String volumeUuid;
    final MRCMANAGEMENT.VolumeMode mode;
    /**
     * Passed to setVolumeMode alongside the mode; this class gives it no meaning of its own.
     */
    final int limit;
    final MetadataRequests service;

    SetVolumeModeCall(MetadataRequests service, String name, int priority,
                      TrackedOperation trackedOperation, String volumeUuid,
                      MRCMANAGEMENT.VolumeMode mode, int limit) {
        super(name, priority, trackedOperation);
        this.service = service;
        this.volumeUuid = volumeUuid;
        this.mode = mode;
        this.limit = limit;
    }

    @Override
    public void deliver(Callback delegateCallback) {
        try {
            service.store.setVolumeMode(volumeUuid, mode, limit);
            // Only reached when setVolumeMode returns normally, so a null success does not follow
            // a failed update.
            delegateCallback.onSuccess(null);
        } catch (ErrorResponseException exception) {
            delegateCallback.onFailure(exception.getErrorResponse());
        } catch (RetryableException exception) {
            delegateCallback.onFailure(LocalRequestLimiter.overloadResponse());
        }
    }

}
