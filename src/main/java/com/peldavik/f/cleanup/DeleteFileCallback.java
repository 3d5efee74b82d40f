/*
 * Receives the outcome of deleting a file for a ReplicaCleanup and always completes it through
 * onSuccess with the shared result.
 */
package com.peldavik.f.cleanup;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.RPC.RPCHeader;

class DeleteFileCallback extends Callback<Boolean, RPCHeader.ErrorResponse> {

    /**
     * Enclosing {@link ReplicaCleanup} instance
     */
    final ReplicaCleanup owner;

    DeleteFileCallback(ReplicaCleanup owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Boolean anomalyCleared) {
        // Only a cleared anomaly counts the file size as freed; otherwise the freed space stays 0.
        if (anomalyCleared) {
            owner.result.clearedDiskSpace = owner.replicaTask.getFileSize();
        }
        owner.completion.onSuccess(owner.result);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        // the failure is reported in the result
        owner.result.status = PlacementEvent.REPLICA_CLEANUP_FAILED;
        // The error goes into the result rather than onError, so CleanupTask still counts the file
        // and advances the scan position.
        owner.result.errorMessage =
                response.getErrorMessage() + " / " + response.getErrorType();
        owner.completion.onSuccess(owner.result);
    }
}
