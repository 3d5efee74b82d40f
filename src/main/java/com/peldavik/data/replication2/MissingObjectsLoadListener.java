/*
 * Receives the outcome of the foreground missing-object load started by
 * MissingObjectsLoadCallback, reading the owner, file handle and delegate through that parent.
 * Both paths stop the fetch timer first. With an invalid owner the delegate gets a null success.
 * Otherwise a success sends the backup reset and a failure passes the error on. Every delegate
 * call uses a deferred policy.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.RPC;

class MissingObjectsLoadListener extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  final MissingObjectsLoadCallback parent;
  final MetricTimer timer;

  MissingObjectsLoadListener(MissingObjectsLoadCallback parent, MetricTimer timer) {
    this.parent = parent;
    this.timer = timer;
  }

  @Override
  public void handle(Void object) {
    timer.stop();
    if (parent.owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          parent.fileHandle.getFile().getFileId(),
          parent.fileHandle.getFile().getDeviceTarget());
      parent.delegate.submit(null, ExecutionPolicy.deferred());
      return;
    }
    // After a successful load, no object should remain missing in the replication state; the
    // assertion checks this before the backups are reset.
    assert !parent.owner.replicationState.hasMissingObjects();
    parent.owner.backupSender.sendBackupResetAt(
        parent.fileHandle.getFile(),
        parent.owner.replicationState.getBackupState(),
        parent.owner.primaryState.getPrimaryEpoch(),
        parent.delegate, ExecutionPolicy.deferred());
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse err) {
    timer.stop();
    if (parent.owner.stateInvalid) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "Primary:Init aborted replication operation handler is invalid (f:%s d:%s)",
          parent.fileHandle.getFile().getFileId(),
          parent.fileHandle.getFile().getDeviceTarget());
      parent.delegate.submit(null, ExecutionPolicy.deferred());
      return;
    }
    parent.delegate.submitError(err, ExecutionPolicy.deferred());
  }
}
