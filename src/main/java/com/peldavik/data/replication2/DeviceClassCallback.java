package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Hands the outcome of a {@link ReplicaSetTask}'s device class request to the task's callback: a
 * failed quorum as its quorum error.
 */
class DeviceClassCallback extends CompletionHandler {
    final ReplicaSetTask task;
    final Callback parent;

    DeviceClassCallback(ReplicaSetTask task, Callback parent) {
        this.task = task;
        this.parent = parent;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        parent.onSuccess(result);
    }

    @Override
    public void deliverError(ErrorResponse error, ExecutionPolicy policy) {
        parent.onFailure(error);
    }

    /**
     * A failed quorum reaches the parent as a single onFailure carrying the quorum error.
     */
    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        parent.onFailure(errorState.getQuorumError());
    }
}
