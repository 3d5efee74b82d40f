/*
 * Runs once a replica removal has been applied. It switches the owner to the expected replica set
 * and then takes one of two paths. For a remote device it reports success directly. When the local
 * replica was removed, it moves the owner to NOT_EXISTING and leaves DeleteLocalReplicaCallback to
 * report the outcome. Errors that arrive before that point go straight to the next callback, and
 * handle and onError cast their argument and delegate to the typed methods.
 */
package com.peldavik.database2;

import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.b.f.log.ReplicaRemoveLogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class RemoveReplicaCallback extends Callback {
  final ReplicaSet expectedReplicaSet;
  final ReplicaRemoveLogEntry removeLogEntry;
  final Database owner;
  final Callback callback;
  /**
   * True when the removed replica belongs to this device, which selects the delete path in
   * handleRemoved.
   */
  final boolean localOnly;
  final String deviceId;
  /**
   * Appears only in the remote-success log message, while force appears in both log messages.
   */
  final long version;
  final boolean force;

  RemoveReplicaCallback(Database database, boolean isLocalReplica, ReplicaSet expectedReplicaSet,
      ReplicaRemoveLogEntry removeLogEntry, String deviceId, long version, boolean force, Callback next) {
    this.owner = database;
    this.localOnly = isLocalReplica;
    this.expectedReplicaSet = expectedReplicaSet;
    this.removeLogEntry = removeLogEntry;
    this.deviceId = deviceId;
    this.version = version;
    this.force = force;
    this.callback = next;
  }

  public void handleRemoved(Void dummy) {
    // From now on the log goes to the new replica set, as after an add.
    owner.updateReplicaSetAssignment(expectedReplicaSet);
    assert !localOnly || owner.getState() == DatabaseState.NOT_EXISTING : "Local replica should be gone now: "
        + owner;
    assert owner.replicaSet.getVersion() >= expectedReplicaSet.getVersion() : "d:"
        + owner.deviceName + " " + owner.databaseName + ": Found remote replica set"
        + owner.replicaSet + ", but expected "
        + expectedReplicaSet.without(owner.localDeviceId) + " " + removeLogEntry;
    if (!localOnly) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "(d:%s) Successfully removed replica on device %s (v=%d) from database %s at %s (force %s)",
          owner.deviceName, deviceId, version, owner.databaseName, removeLogEntry.getLsn(), force);
      callback.onSuccess(null);
    } else {
      Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Removing local replica %s from database %s at %s, deleting all persistent state (force: %s)",
              owner.deviceName, owner.deviceName, owner.databaseName, removeLogEntry.getLsn(), force);
      // Persistent state is deleted asynchronously, and DeleteLocalReplicaCallback, not this
      // branch, invokes the final callback on success or failure.
      owner.setStateAsync(DatabaseState.NOT_EXISTING, new DeleteLocalReplicaCallback(this));
    }
  }
  
  public void handleError(ErrorResponse error) {
    callback.onFailure(error);
  }

  @Override
  public void handle(Object dummy) {
    handleRemoved((Void)dummy);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse)error);
  }
}
