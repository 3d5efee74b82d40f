/*
 * Database.addReplicaInternal appends a ReplicaSetSendTask with this callback while it holds the
 * exclusive barrier, and the log stage later calls handle or onError with the outcome. On success
 * the new set goes to the replication manager and, without the local device, becomes the backup
 * target list; the entry's lsn is logged and the caller's callback completes with null. On failure
 * the error response is passed on unchanged.
 */
package com.peldavik.database2;

import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Completes adding a replica once its log entry is committed: only then does the replication
 * manager get the new replica set.
 */
class AddReplicaCallback extends Callback {
  final Database owner;
  final DeviceId device;
  final long version;
  final Callback callback;
  final ReplicaSet newReplicaSet;
  final ReplicaSetSendTask entry;
  final boolean force;

  AddReplicaCallback(Database database, DeviceId device, long version, Callback callback,
      ReplicaSet newReplicaSet, ReplicaSetSendTask entry, boolean force) {
    this.owner = database;
    this.device = device;
    this.version = version;
    this.callback = callback;
    this.newReplicaSet = newReplicaSet;
    this.entry = entry;
    this.force = force;
  }

  @Override
  public void handle(Object result) {
    // Until this runs, the replication manager's set differs from the set already stored in the
    // indexes, so addReplicaInternal and removeReplicaInternal refuse further changes with
    // CONCURRENT_MODIFICATION; publishing the new set makes the two equal again.
    owner.replicationManager.setReplicaSet(owner.databaseName, newReplicaSet);
    owner.updateReplicaSetAssignment(newReplicaSet);
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "(d:%s) Successfully added replica on device %s (v=%d) to database %s at %s (force %s)",
        owner.deviceName, device, version, owner.databaseName, entry.getLsn(), force);
    callback.onSuccess(null);
  }

  @Override
  public void onError(Object error) {
    callback.onFailure((ErrorResponse) error);
  }
}
