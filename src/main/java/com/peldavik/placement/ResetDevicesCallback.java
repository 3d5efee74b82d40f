/*
 * Decides what follows a reset placement and records any failure in the shared task.replicaState.
 * The outcome then reaches task.completionCallback.
 */
package com.peldavik.placement;

import com.peldavik.f.scrub.OperationResult;
import com.peldavik.f.scrub.ReplicaResultCollector;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import java.io.IOException;
import java.util.Arrays;

/**
 * Ends the reset placement of a correction step. One device that succeeded is enough to go on
 * with the pending metadata change; otherwise the stripe ends as unavailable (devices not
 * reachable), skipped (replica set outdated) or failed.
 */
class ResetDevicesCallback extends Callback<OperationResult, RPC.RPCHeader.ErrorResponse> {

    final ReplicaCorrectionTask task;
    /**
     * The pending metadata change. It runs only when at least one device succeeded, and then
     * nothing is reported here.
     */
    final Runnable updateMetadata;

    ResetDevicesCallback(ReplicaCorrectionTask task, Runnable updateMetadata) {
        this.task = task;
        this.updateMetadata = updateMetadata;
    }

    @Override
    public void handle(OperationResult result) {
        if (result.getSuccessCount() > 0) {
            updateMetadata.run();
            return;
        }
        boolean inaccessible = false;
        boolean outdated = false;
        for (IOException error : result.getErrors()) {
            // Inaccessibility is matched by identity against the two shared error instances, not
            // by type or message.
            inaccessible |= error == ReplicaSetOperations.inaccessibleError
                    || error == ReplicaResultCollector.inaccessibleError;
            // Every error is converted and checked, including one already matched as inaccessible.
            outdated |= ErrorResponses.fromIOException(error).getErrorType()
                    == RPC.ErrorType.REPLICA_SET_OUTDATED;
        }
        // The flags are OR-ed over all errors, and inaccessible wins. For example, errors
        // [outdated, inaccessible] give unavailable, not skipped.
        if (inaccessible) {
            task.replicaState.unavailable = true;
        } else if (outdated) {
            task.replicaState.skipped = true;
        } else {
            task.replicaState.code = PlacementEvent.REPLICA_PLACING_FAILED;
            // The message lists every error in order, for example "[e1, e2]".
            task.replicaState.errorMessage = Arrays.toString(result.getErrors().toArray());
        }
        task.completionCallback.onSuccess(task.replicaState);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // A failure of the reset request itself goes to the task's shared error handler, tagged
        // with the step name.
        task.handleError(error, "resetDevices");
    }
}
