package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Completion of the primary reset of a fast (single replica) open: runs the operations that
 * waited for the open; a failure fails the file.
 */
class FastOpenCallback extends CompletionHandler {
  final ReplicationStage stage;
  final ReplicatedFile file;
  final ReplicaOperations state;
  final long replicaSetVersion;

  FastOpenCallback(ReplicationStage stage, ReplicatedFile file, ReplicaOperations state, long replicaSetVersion) {
    this.stage = stage;
    this.file = file;
    this.state = state;
    this.replicaSetVersion = replicaSetVersion;
  }

  /**
   * On success, the operations queued while the open was pending run.
   */
  @Override
  public void deliver(Object result, ExecutionPolicy policy) {
    stage.processPendingOps(file, state, policy);
  }

  @Override
  public void deliverError(ErrorResponse error, ExecutionPolicy policy) {
    // Both failure kinds are reported against the replicaSetVersion captured at construction.
    stage.reportReplicaError(file, replicaSetVersion, error, true, state, policy);
  }

  @Override
  public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
    // A failed quorum is reported with the quorum's error, the same way as a plain error.
    stage.reportReplicaError(file, replicaSetVersion, errorState.getQuorumError(), true, state, policy);
  }
}
