/*
 * Passes the outcome of replicating one lock request to the owning LockListCallback's completion.
 * Success forwards the result unchanged. An error response is logged at info level, reported as a
 * replica error under this lock's id, then passed on. A QuorumErrorState is logged and converted
 * by handleDeviceError, and the completion receives the response that method returns. The log text
 * calls the request Renew when the state already has a lock set, else Set.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.data.replication2.CompletionHandler;
import com.peldavik.data.replication2.QuorumErrorState;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Completes a lock-list context's completion once this lock request has been replicated, and
 * reports why it failed otherwise.
 */
class LockReplicationCallback2 extends CompletionHandler {
    /**
     * Identifies this lock in the replica error reports instead of a generic id.
     */
    final long lockId;
    final LockListCallback context;

    LockReplicationCallback2(LockListCallback context, long lockId) {
        this.context = context;
        this.lockId = lockId;
    }

    public void handleSuccess(Void result, ExecutionPolicy policy) {
        context.completion.submit(result, policy);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Replicating %s lock request for file %s failed, because %s / %s; client will retry if needed.",
                context.state.isSetLock() ? "Renew" : "Set", context.file.getFileId(), error.getErrorType(), error.getErrorMessage());
        context.stage.context.reportReplicaError(context.file, lockId, error, false, context.replica, policy);
        context.completion.deliverError(error, policy);
    }

    @Override
    public void handleCompletion(QuorumErrorState result, ExecutionPolicy policy) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Replicating %s lock request for file %s failed, because %s; client will retry if needed.",
                context.state.isSetLock() ? "Renew" : "Set", context.file.getFileId(), result);
        context.completion.deliverError(context.stage.context.handleDeviceError(context.file, lockId, result, context.replica, policy), policy);
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        // The untyped path casts to Void, so only a null result avoids a ClassCastException.
        handleSuccess((Void) result, policy);
    }
}
