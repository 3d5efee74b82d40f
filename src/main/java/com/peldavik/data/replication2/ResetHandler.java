/*
 * Runs the loading step of a backup reset. If the owner's replicated file state has been
 * invalidated, it reports replicaTerminatedError to the abort sink and queues nothing. Otherwise
 * it turns the reset state's missing objects into ObjectVersionKeys and asks the backup store to
 * load them, with a ResetResponseHandler that carries the flow on once the load completes. Errors
 * delivered to this sink go to the error sink. deliver expects a Void payload.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.data.dispatch.ObjectVersionKey;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ObjectVersion;

import java.util.ArrayList;
import java.util.List;

class ResetHandler extends ResponseSink {

  final BackupHandler owner;
  final ReplicationFileRef fileHandle;
  final ResponseSink abortCallback;
  final ExecutionPriority priority;
  final STORAGESERVICEREPLICATION.BackupResetState resetState;
  final ResponseSink errorCallback;

  ResetHandler(
      BackupHandler owner, ReplicationFileRef fileHandle,
      ResponseSink abortCallback,
      STORAGESERVICEREPLICATION.BackupResetState resetState,
      ResponseSink errorCallback, ExecutionPriority priority) {
    this.owner = owner;
    this.fileHandle = fileHandle;
    this.abortCallback = abortCallback;
    this.resetState = resetState;
    this.errorCallback = errorCallback;
    this.priority = priority;
  }

  public void resetMissingObjects(Void ignore, ExecutionPolicy policy) {
    if (owner.stateInvalidated) {
      Logging.logMessage(
          Logging.LEVEL_DEBUG, this,
          "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
          fileHandle.getFile().getFileId(),
          fileHandle.getFile().getDeviceTarget());
      abortCallback.submitError(
          ReplicaOperations.replicaTerminatedError, policy);
      return;
    }

    // A reset reaching this point must list at least one missing object.
    assert !resetState.getMissingObjectsList().isEmpty();

    // Keeps each missing object's number and version in the reset state's order.
    List<ObjectVersionKey> objects = new ArrayList<>(
        resetState.getMissingObjectsCount());
    for (STORAGESERVICEREPLICATION.ObjectVersion objVersion
        : resetState.getMissingObjectsList()) {
      objects.add(new ObjectVersionKey(
          objVersion.getObjectNumber(), objVersion.getObjectVersion()));
    }

    // Hand the missing objects to the backup store, which queues them for loading.
    ResetResponseHandler responseHandler = new ResetResponseHandler(this);
    owner.backupStore.loadObjects(
        fileHandle.getFile(), responseHandler, priority, objects);
  }

  @Override
  public void deliverError(
      RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
    errorCallback.submitError(error, policy);
  }

  @Override
  public void deliver(Object o, ExecutionPolicy policy) {
    // The payload is only cast to Void, so callers deliver null here.
    resetMissingObjects((Void) o, policy);
  }
}
