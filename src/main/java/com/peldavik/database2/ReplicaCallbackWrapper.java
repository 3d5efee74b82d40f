package com.peldavik.database2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Told when the replicas have acknowledged a checkpoint entry; hands the outcome on to a future
 * when someone waits for it.
 */
class ReplicaCallbackWrapper extends Callback {
  final Database owner;
  final RpcFuture acked;

  ReplicaCallbackWrapper(Database database, RpcFuture acked) {
    this.owner = database;
    this.acked = acked;
  }

  @Override
  public void handle(Object result) {
    // acked is null when nobody waits, and the outcome is then dropped.
    if (acked != null) {
      acked.onSuccess(result);
    }
  }

  @Override
  public void onError(Object error) {
    // With no waiting future, a failed acknowledgement goes unobserved.
    if (acked != null) {
      acked.onFailure((ErrorResponse) error);
    }
  }
}
