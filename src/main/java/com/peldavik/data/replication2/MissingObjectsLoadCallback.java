/*
 * Continues a primary local reset by loading the missing objects in the foreground before the
 * backups are reset. With no missing objects, the delegate completes at once. Otherwise the
 * objects are loaded at default priority under a latency timer, and MissingObjectsLoadListener
 * sends the backup reset when loading ends. An invalid owner makes success and error alike
 * complete the delegate with null.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.RPC;

import java.util.List;

class MissingObjectsLoadCallback extends ResponseSink<Void> {
  final PrimaryReplicaHandler owner;
  final ReplicationFileRef fileHandle;
  final ResponseSink<Void> delegate;

  MissingObjectsLoadCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileHandle,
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
    // With nothing missing, no backup reset is sent; the delegate completes straight away with the
    // incoming policy.
    if (missingObjects.isEmpty()) {
      delegate.submit(null, policy);
      return;
    }
    ExecutionContext.logTraced("ReplSt:PrimOpH:missObj");
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "local reset - load missing objects (f:%s, count:%d)",
          fileHandle.getFile().getFileId(), missingObjects.size());
    }
    // the backup is sent once the missing objects are loaded
    MetricTimer timer = PrimaryReplicaHandler.primaryResetFetchObjectsLatency.startTimer();
    MissingObjectsLoadListener completion =
        new MissingObjectsLoadListener(this, timer);
    // Unlike the background repair in LocalResetCallback, this load uses fileHandle's own file at
    // DEFAULT priority, and the reset waits for it through the listener.
    owner.objectRepairer.loadObjects(fileHandle.getFile(),
        completion, ExecutionPriority.DEFAULT, missingObjects);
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
    delegate.submitError(err, policy);
  }
}
