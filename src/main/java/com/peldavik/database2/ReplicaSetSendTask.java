/*
 * A replica-add log entry that, once its LSN is assigned, pushes the current replica set to one
 * device and blocks until the send finishes. The send goes through the owner's replication manager
 * with an RpcFuture. A failure is logged and rethrown as an IO_ERROR ErrorResponseException.
 */
package com.peldavik.database2;

import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.b.f.log.ReplicaAddLogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;

class ReplicaSetSendTask extends ReplicaAddLogEntry {
  final boolean skipSend;
  final DeviceId device;
  final ReplicaSet currentReplicaSet;
  final Database owner;

  ReplicaSetSendTask(Database database, String databaseId, long primaryDeviceId, ReplicaSet newReplicaSet,
      String addedReplicaUuid, boolean skipSend, DeviceId device, ReplicaSet currentReplicaSet) {
    super(databaseId, primaryDeviceId, newReplicaSet, addedReplicaUuid);
    this.owner = database;
    this.skipSend = skipSend;
    this.device = device;
    this.currentReplicaSet = currentReplicaSet;
  }
  
  @Override
  public void checkLsnAssigned() throws ErrorResponseException {
    // With skipSend set, nothing is sent and no log line is written.
    if (skipSend) {
      return;
    }
    RpcFuture pushReplicas = RpcFuture.create();
    // lsn and version come from the superclass entry, and currentReplicaSet, not the new set
    // passed to super, is what gets sent.
    owner.replicationManager.sendReplicaSet(databaseId, device, lsn, currentReplicaSet, version, pushReplicas);
    try {
      // Blocks the calling thread until the device answers or the send fails.
      pushReplicas.get();
    } catch (ErrorResponseException e) {
      Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not send replica set version %d for %s to d:%s: %s",
          owner.deviceName, version, databaseId, device, e);
      throw new ErrorResponseException(ErrorType.IO_ERROR, "Could not sendReplicaSet %s for %s to %s: %s",
          replicaSet, databaseId, device, e);
    }
    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Sent replica set (add device %s for version %d at %s) for database %s to %s",
        owner.deviceName, device, version, lsn, databaseId, device);
  }
}
