/*
 * Completes a checkpoint-related replica operation. On both success and error it first calls
 * owner.endCheckpoint, then forwards the log sequence number or the error to the RPC future, if
 * one was given.
 */
package com.peldavik.database2;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaCallback extends Callback {
  final RpcFuture callback;
  final Database owner;

  ReplicaCallback(Database database, RpcFuture future) {
    this.owner = database;
    this.callback = future;
  }

  public void handleSuccess(LogSequenceNumber version) {
    owner.endCheckpoint();
    // A null future is allowed, and the checkpoint still ends in that case.
    if (callback != null) {
      callback.onSuccess(version);
    }
  }

  public void handleError(ErrorResponse error) {
    owner.endCheckpoint();
    if (callback != null) {
      callback.fail(error);
    }
  }
  
  @Override
  public void handle(Object version) {
    handleSuccess((LogSequenceNumber)version);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse)error);
  }
}
