package com.peldavik.flease2;

import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/**
 * Result of the primary reset run when this replica acquired the lease: when the reset fails or
 * cannot be scheduled, the replica cannot become primary, so the lease is returned for another
 * replica to take.
 */
class PrimaryResetCallback extends Callback<Object, RPC.RPCHeader.ErrorResponse> {
  final ReplicaSetController manager;
  final ReplicaSetState replica;

  PrimaryResetCallback(ReplicaSetController manager, ReplicaSetState replica) {
    this.manager = manager;
    this.replica = replica;
  }

  @Override
  public void handle(Object result) {
    Logging.logMessage(
            6,
            this,
            "(d:%s) Primary reset of database %s done.",
            manager.localDevice,
            replica.getDatabaseName());
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse response) {
    Logging.logMessage(
            4,
            this,
            "(d:%s) Primary reset of database %s failed, returning the lease: %s",
            manager.localDevice,
            replica.getDatabaseName(),
            response);
    manager.leaseHolder.relinquishPrimary(
            replica.getDatabaseName(), manager.createLeaseReturnCallback(replica));
  }
}
