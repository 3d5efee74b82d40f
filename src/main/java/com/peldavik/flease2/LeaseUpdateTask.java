package com.peldavik.flease2;

import com.peldavik.flease.Lease;
import com.peldavik.foundation.concurrent.ShardedRunnable;
import com.peldavik.proto.RPC;

/** Applies a lease change to its database on the database's shard. */
class LeaseUpdateTask extends ShardedRunnable {
  /**
   * Shard key on which this task runs; the caller chooses it.
   */
  final ReplicaSetController owner;
  final String shardKey;
  final String databaseName;
  final Lease lease;

  LeaseUpdateTask(ReplicaSetController owner, String shardKey, String databaseName, Lease lease) {
    this.owner = owner;
    this.shardKey = shardKey;
    this.databaseName = databaseName;
    this.lease = lease;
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
    // Expects an ErrorResponse; any other error type throws ClassCastException here.
    owner.onLeaseError(databaseName, (RPC.RPCHeader.ErrorResponse) error);
  }

  @Override
  public void run() {
    owner.handleLeaseChange(databaseName, lease);
  }
}
