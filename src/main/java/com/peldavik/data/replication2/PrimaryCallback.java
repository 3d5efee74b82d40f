/*
 * Routes the primary replica's response into its QuorumOperation, tagging both success and error
 * with the builder's primaryReplica so the operation records a primary result or sets the local
 * error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class PrimaryCallback extends ResponseSink {
    final QuorumOperation operation;

    PrimaryCallback(QuorumOperation operation) {
        this.operation = operation;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy executionPolicy) {
        operation.onReplicaSuccess(operation.operation.primaryReplica, result, executionPolicy);
    }

    @Override
    public void deliverError(ErrorResponse error, ExecutionPolicy exec) {
        operation.onReplicaError(operation.operation.primaryReplica, error, exec);
    }
}
