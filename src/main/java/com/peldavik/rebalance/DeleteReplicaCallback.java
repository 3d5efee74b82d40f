/*
 * Handles the answer to a metadata-only replica removal issued by ReplicaSetCorrector, then either
 * stops the corrector with a new file condition or lets it continue with the updated descriptor.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.mrc.placement.ConditionResult;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;

class DeleteReplicaCallback extends Callback {
    final ReplicaSetCorrector parent;

    DeleteReplicaCallback(ReplicaSetCorrector parent) {
        this.parent = parent;
    }

    public void handleRemoveResponse(ConditionResult result) {
        // The counter is bumped before the result is inspected, so a removal answered with a
        // correction still counts as an action.
        parent.metadataDeleteCounter.increment();
        if (result.hasCorrection()) {
            // ReplicaSetRepair.handleResponse applies this correction to the file and re-runs
            // processState.
            parent.result.correction = result.getCorrection();
            parent.listener.onSuccess(parent.result);
        } else {
            parent.advance(
                    ((MRCMANAGEMENT.RemoveReplicaResponse) result.getResponse())
                            .getFileStorageDescriptor());
        }
    }

    @Override
    public void handle(Object result) {
        handleRemoveResponse((ConditionResult) result);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        // EINVAL is reported here as a placement failure; passing it to the corrector's
        // handleError would mark the file unrecoverable instead.
        if (error.getPosixErrno() == RPC.POSIXErrno.POSIX_ERROR_EINVAL) {
            parent.result.status = PlacementEvent.REPLICA_PLACING_FAILED;
            parent.result.errorMessage = error.getErrorMessage();
            parent.listener.onSuccess(parent.result);
        } else {
            parent.handleError(error);
        }
    }

    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
