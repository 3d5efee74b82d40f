/*
 * Turns a replica state into a ReplicaStatusResponse for the waiting RPC, or forwards an error to
 * the owning handler's fail. Unlike the other callbacks here it extends ResponseSink, whose
 * deliver methods also receive the ExecutionPolicy a result arrives on. It keeps the originating
 * network-queue task so it can assert that the result is delivered on that task's context.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaStatusResponse;
import com.peldavik.rpc.RpcContext;

class GetReplicaStatusCallback extends ResponseSink {
  /**
   * The task the request ran on; it is kept only for the context check in sendReplicaState.
   */
  final Task operation;
  final RpcContext rpcContext;
  final OpenFileRef fileReference;
  final BucketedTimer stats;
  final GetReplicaStatusHandler owner;

  GetReplicaStatusCallback(GetReplicaStatusHandler owner, Task operation, RpcContext rpcContext, OpenFileRef fileReference, BucketedTimer stats) {
    this.owner = owner;
    this.operation = operation;
    this.rpcContext = rpcContext;
    this.fileReference = fileReference;
    this.stats = stats;
  }

  public void sendReplicaState(STORAGESERVICEREPLICATION.ReplicaState replicaState, ExecutionPolicy calledFromNetworkQueue) {
    // With assertions enabled, delivery on any execution policy other than the originating task's
    // context fails here. With assertions off, the check is skipped and the reply is built anyway.
    assert operation.getContext() == calledFromNetworkQueue;
    final STORAGESERVICEREPLICATION.ReplicaStatusResponse response = STORAGESERVICEREPLICATION.ReplicaStatusResponse.newBuilder()
        .setReplicaState(replicaState).build();

    owner.complete(rpcContext, response, null, fileReference, stats);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse response, ExecutionPolicy executionPolicy) {
    // The execution policy is not checked on the error path.
    owner.fail(rpcContext, response, fileReference, stats);
  }

  @Override
  public void deliver(Object response, ExecutionPolicy executionPolicy) {
    // The result must be a ReplicaState, or the cast throws before sendReplicaState runs.
    sendReplicaState((STORAGESERVICEREPLICATION.ReplicaState) response, executionPolicy);
  }
}
