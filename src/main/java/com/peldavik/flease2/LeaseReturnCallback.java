/*
 * Logs the outcome of returning a database's lease. A success is logged at level 6 and a failure
 * at level 3 with the error response, each prefixed by the controller's local device and naming
 * the database.
 */
package com.peldavik.flease2;

import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/**
 * Only logs the result of a lease return; an error is logged at level 3, because the database may
 * stay inaccessible until a restart.
 */
class LeaseReturnCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
  /**
   * Used only to read localDevice for the log prefix.
   */
  final ReplicaSetController manager;
  /**
   * Supplies the database name used in both messages.
   */
  final ReplicaSetState replica;

  LeaseReturnCallback(ReplicaSetController manager, ReplicaSetState replica) {
    this.manager = manager;
    this.replica = replica;
  }

  @Override
  public void handle(Void v) {
    // The Void result carries nothing, so a success only logs.
    Logging.logMessage(
            6,
            this,
            "(d:%s) Successfully returned lease for database %s.",
            manager.localDevice,
            replica.getDatabaseName());
  }

  @Override
  public void onError(RPC.RPCHeader.ErrorResponse response) {
    Logging.logMessage(
            3,
            this,
            "(d:%s) Failed to return lease for database %s: %s. "
                    + "Please report this to the Examplesoft support. "
                    + "You might need to restart the service to make the database accessible "
                    + "again.",
            manager.localDevice,
            replica.getDatabaseName(),
            response);
  }
}
