/*
 * Continues a primary local reset after the previous step. If no objects are missing, it completes
 * the delegate. Otherwise it starts a background repair of those objects and, without waiting for
 * the repair, sends the backup reset to the backups; the delegate receives the result of that
 * reset. An invalid owner turns both success and error into a null success after a debug log.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ClosingCallback;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

import java.util.List;

class LocalResetCallback extends ResponseSink<Void> {

  final PrimaryReplicaHandler owner;
  final ReplicationFileRef fileHandle;
  final ResponseSink<Void> delegate;

  LocalResetCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileHandle,
      ResponseSink<Void> delegate) {
    this.owner = owner;
    this.fileHandle = fileHandle;
    this.delegate = delegate;
  }

  @Override
  public void deliver(Void object, ExecutionPolicy policy) {
    if (owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      delegate.submit(null, policy);
      return;
    }
    List missingObjects =
        owner.replicationState.listMissingObjects(owner.primaryState);
    if (missingObjects.isEmpty()) {
      // An empty list must agree with an empty missing-object set in the replication state; the
      // assertion checks that the two views match.
      assert !owner.replicationState.hasMissingObjects();
      delegate.submit(null, policy);
    } else {
      ExecutionContext.logTraced("ReplSt:PrimOpH:missObj");
      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
            "local reset - load missing objects in background (f:%s, count:%d)",
            fileHandle.getFile().getFileId(), missingObjects.size());
      }
      // repair missing objects in the background, the reference is closed when done
      ReplicationFileRef backgroundRef = fileHandle.getFile().acquireReplicationRef(false);
      // The repair holds its own reference at background priority, so the backup reset below
      // proceeds without waiting for the load to finish.
      owner.objectRepairer.loadObjects(backgroundRef.getFile(),
          new ClosingCallback(backgroundRef), ExecutionPriority.BACKGROUND, missingObjects);
      // The backup reset carries the replication state's backup state and the primary epoch, and
      // the delegate gets its result with the incoming policy.
      owner.backupSender.sendBackupResetAt(fileHandle.getFile(),
          owner.replicationState.getBackupState(),
          owner.primaryState.getPrimaryEpoch(),
          delegate, policy);
    }
  }

  @Override
  public void deliverError(RPC.RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
    if (owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      delegate.submit(null, policy);
      return;
    }
    // With a valid owner the error passes through unchanged, and no repair or backup reset is
    // started.
    delegate.submitError(err, policy);
  }
}
