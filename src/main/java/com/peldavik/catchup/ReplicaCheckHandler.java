package com.peldavik.catchup;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.OperationResult;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

/**
 * The {@link ReplicaCheckHandler} checks the per-replica results of the catch-up operation. The
 * error of every failed replica within the device filter is stored in the task result, except
 * for outdated replica sets.
 */
class ReplicaCheckHandler extends Callback<OperationResult, Void> {

    /** Enclosing {@link ReplicaSetCatchUpTask} instance */
    final ReplicaSetCatchUpTask owner;

    /** Creates instance of {@link ReplicaCheckHandler} for a given {@link ReplicaSetCatchUpTask} */
    ReplicaCheckHandler(ReplicaSetCatchUpTask owner) {
        this.owner = owner;
    }

    @Override
    public void handle(OperationResult result) {
        // Loops over the failure count but indexes the device and error lists by the same
        // position, so those lists must be aligned and at least that long.
        for (int i = 0; i < result.getFailureCount(); i++) {
            DeviceTarget deviceTarget = result.getDevices().get(i);

            // Skip devices not part of device filter
            if (!owner.allowedDevices.isEmpty() &&
                    !owner.allowedDevices.contains(deviceTarget.getDeviceId())) {
                // An empty device filter means every device is in scope; only a non-empty filter
                // excludes devices.
                continue;
            }

            // Skip outdated replica errors
            IOException errorMessage = result.getErrors().get(i);
            RPCHeader.ErrorResponse errorResponse = ErrorResponses.fromIOException(errorMessage);
            if (errorResponse.getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED) {
                // A replica set that changed since the check is not counted as a failure of this
                // task.
                continue;
            }

            // Report failure to catch-up task
            owner.result.errorMessage = errorMessage.toString();
        }
        // Completes the parent exactly once, after all failures were examined; a later failure
        // overwrites the message of an earlier one, so only the last reported error survives.
        owner.parentCallback.onSuccess(owner.result);
    }

    @Override
    public void onError(@SuppressWarnings("UnusedParameters") Void unused) {
        // This callback is always completed with a result, so the error path never runs.
        throw new UnsupportedOperationException("This block should be unreachable.");
    }
}
