package com.peldavik.flease2;

import com.google.protobuf.ByteString;
import com.peldavik.flease.Lease;
import com.peldavik.flease.cell.CellState;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.logging.Logging;

/**
 * Handles a cell whose proposer gave up, on the database's shard: no lease is known for the
 * database any more.
 */
class LeaseLostTask extends ShardedRunnable {
  final ReplicaSetController owner;
  final String shardKey;
  final String databaseName;
  final CellState cause;
  final ByteString cellId;

  LeaseLostTask(ReplicaSetController owner, String shardKey, String databaseName,
          CellState cause, ByteString cellId) {
    this.owner = owner;
    this.shardKey = shardKey;
    this.databaseName = databaseName;
    this.cause = cause;
    this.cellId = cellId;
  }

  @Override
  public Object getShardKey() {
    return shardKey;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  /** The task could not be run (e.g. the shard queue is full). */
  @Override
  public void onError(Object error) {
    owner.onLeaseError(databaseName, (RPC.RPCHeader.ErrorResponse) error);
  }

  @Override
  public void run() {
    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Lease cell %s of database %s: %s",
            owner.localDevice, cellId.toStringUtf8(), databaseName, cause);
    // the cell is closed, so that the next request for the database (or the periodic lease check
    // of the volumes) opens it again
    owner.leaseHolder.relinquishPrimary(databaseName, null);
    owner.handleLeaseChange(databaseName, Lease.NONE);
  }
}
