package com.peldavik.copy;

import com.peldavik.proto.RPC;

/**
 * Retry strategy for requests to a location given with its own credentials: only network errors
 * are retried; any other error fails the task.
 */
class ResumeTaskVisitor implements OwnTasksFilter {

    @Override
    public boolean shouldRetry(RPC.RPCHeader.ErrorResponse error) {
        // Unlike CountTasksVisitor, access denied is not retried but fails the task.
        return error.getErrorType() == RPC.ErrorType.NETWORK_ERROR;
    }
}
