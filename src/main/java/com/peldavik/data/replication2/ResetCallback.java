/*
 * Completion callback for the reset submitted by the replication stage. It owns the file's
 * replication reference and closes it on success and on error. An error is reported against the
 * replica set version captured when the reset was submitted, with deferred execution.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

class ResetCallback extends Callback {
  final ReplicationStage stage;
  final ReplicationFileRef leaseHandle;
  final ReplicatedFile file;
  final long replicaSetVersion;
  final ReplicaOperations state;

  ResetCallback(ReplicationStage stage, ReplicationFileRef leaseHandle, ReplicatedFile file, long replicaSetVersion, ReplicaOperations state) {
    this.stage = stage;
    this.leaseHandle = leaseHandle;
    this.file = file;
    this.replicaSetVersion = replicaSetVersion;
    this.state = state;
  }

  public void onResetSuccess(Void nothing) {
    leaseHandle.close();
  }

  public void onResetError(RPC.RPCHeader.ErrorResponse error) {
    try {
      ExecutionContext.logTraced("reSt:reset:expired");
      // didReturn is true only when this state is primary, so a failed reset on a primary runs the
      // return hook while any other role gives up.
      stage.reportReplicaError(file, replicaSetVersion, error, state.getReplicaState() == ReplicaRole.PRIMARY, state, ExecutionPolicy.deferred());
    } finally {
      // Closing in finally releases the reference even if reporting throws.
      leaseHandle.close();
    }
  }

  @Override
  public void handle(Object o) {
    onResetSuccess((Void) o);
  }

  @Override
  public void onError(Object o) {
    onResetError((RPC.RPCHeader.ErrorResponse) o);
  }
}
