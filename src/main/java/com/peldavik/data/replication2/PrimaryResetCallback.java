/*
 * Checks, after a primary reset step succeeds, whether the primary may proceed. An invalid owner,
 * a locked file or remaining missing objects each fail the delegate with a distinct error, checked
 * in that order. Otherwise the file's current replica set version is confirmed and the delegate
 * succeeds. Errors from the step pass through unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

class PrimaryResetCallback extends ResponseSink<Void> {

  final PrimaryReplicaHandler owner;
  final ReplicationFileRef fileHandle;
  final ResponseSink<Void> delegate;

  PrimaryResetCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileHandle,
                              ResponseSink<Void> delegate) {
    this.owner = owner;
    this.fileHandle = fileHandle;
    this.delegate = delegate;
  }

  @Override
  public void deliver(Void object, ExecutionPolicy policy) {
    if (owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Reset aborted, replicated file state is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      delegate.submitError(ReplicaOperations.replicaTerminatedError, policy);
      return;
    } else if (fileHandle.getFile().isLocked()) {
      delegate.submitError(ReplicaOperations.primaryDeletedError, policy);
      return;
    } else if (owner.replicationState.hasMissingObjects()) {
      // missing objects, must fail
      delegate.submitError(ErrorResponses.getEmptyResponse(), policy);
      return;
    }
    // Confirms the version the file holds at this moment, not one captured earlier, and only after
    // all three checks have passed.
    fileHandle.getFile().confirmReplicaSetVersion(
        fileHandle.getFile().getReplicaSetVersion());

    delegate.submit(null, policy);
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    delegate.submitError(err, policy);
  }
}
