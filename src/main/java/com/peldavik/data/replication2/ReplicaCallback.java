/*
 * Adapts a non-primary replica's asynchronous result to its QuorumOperation, reporting success or
 * error under the replica it was created for. Both paths pass a deferred execution policy to the
 * operation.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaCallback extends Callback {
    final QuorumOperation operation;
    final DeviceTarget replica;

    ReplicaCallback(QuorumOperation operation, DeviceTarget replica) {
        this.operation = operation;
        this.replica = replica;
    }

    @Override
    public void handle(Object result) {
        operation.onReplicaSuccess(replica, result, ExecutionPolicy.deferred());
    }

    public void handleErrorResponse(ErrorResponse result) {
        operation.onReplicaError(replica, result, ExecutionPolicy.deferred());
    }

    @Override
    public void onError(Object error) {
        // The error must be an ErrorResponse; any other object fails the cast with
        // ClassCastException.
        handleErrorResponse((ErrorResponse) error);
    }
}
