package com.peldavik.f.cleanup;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;

class DeleteReplicaCallback extends Callback<Boolean, RPCHeader.ErrorResponse> {

    /**
     * Enclosing {@link ReplicaCleanup} instance
     */
    final ReplicaCleanup owner;

    DeleteReplicaCallback(ReplicaCleanup owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Boolean anomalyCleared) {
        // Reclaimed space is credited only when a replica was actually removed, using the whole
        // file size.
        if (anomalyCleared) {
            owner.result.clearedDiskSpace = owner.replicaTask.getFileSize();
        }
        owner.completion.onSuccess(owner.result);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        // An outdated replica set completes with the status unchanged and no error message.
        if (response.getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED) {
            // the replica set has changed, this is not reported as a failure
        } else {
            // the failure is reported in the result
            owner.result.status = PlacementEvent.REPLICA_CLEANUP_FAILED;
            owner.result.errorMessage = response.getErrorMessage() + " / " +
                    response.getErrorType();
        }
        owner.completion.onSuccess(owner.result);
    }
}
