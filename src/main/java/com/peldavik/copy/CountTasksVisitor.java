package com.peldavik.copy;

import com.peldavik.proto.RPC;

/**
 * Retry strategy for requests to a configured external storage location: besides network errors,
 * access denied is retried too, since the location's shared key can be corrected while the task
 * waits (each retry applies the location's current settings).
 */
class CountTasksVisitor implements OwnTasksFilter {

    @Override
    public boolean shouldRetry(RPC.RPCHeader.ErrorResponse error) {
        // Every other error type is not retried and fails the task.
        return error.getErrorType() == RPC.ErrorType.NETWORK_ERROR
            || error.getErrorType() == RPC.ErrorType.ACCESS_DENIED;
    }
}
