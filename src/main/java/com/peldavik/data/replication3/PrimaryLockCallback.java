/*
 * Receives the reply to applying a primary job's pending lock. On success it adopts the reply's
 * policy as the job's request context and queues the same job again for the file; on error it
 * fails the job's callback directly.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.RPC;
import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class PrimaryLockCallback extends ResponseSink {
    final PrimaryReplicationJob operation;

    PrimaryLockCallback(PrimaryReplicationJob operation) {
        this.operation = operation;
    }

    public void handleSuccess(Void result, ExecutionPolicy policy) {
        this.operation.replaceRequest(policy);
        this.operation.handler2.replicate(this.operation.file, this.operation);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        this.operation.getCallback().onFailure(error);
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        handleSuccess((Void) result, policy);
    }
}
