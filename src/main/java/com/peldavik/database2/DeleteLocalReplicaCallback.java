/*
 * Finishes removal of the local replica. RemoveReplicaCallback passes an instance to the owner's
 * async change to NOT_EXISTING, and this class logs the success or error and forwards it to the
 * outer callback.
 */
package com.peldavik.database2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class DeleteLocalReplicaCallback extends Callback {
  final RemoveReplicaCallback outer;

  DeleteLocalReplicaCallback(RemoveReplicaCallback removeCallback) {
    this.outer = removeCallback;
  }
  
  public void handleDeleted(Void result) {
    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Successfully removed replica on device %s from database %s at %s",
        outer.owner.deviceName, outer.deviceId, outer.owner.databaseName,
        outer.removeLogEntry.getLsn());
    outer.callback.onSuccess(null);
  }

  public void handleError(ErrorResponse error) {
    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Error while deleting local replica %s of database %s: %s",
        outer.owner.deviceName, outer.owner.deviceName, outer.owner.databaseName, error);
    outer.callback.onFailure(error);
  }

  @Override
  public void handle(Object result) {
    // Casts the result to Void before calling handleDeleted, so any non-null result of another
    // type fails with ClassCastException.
    handleDeleted((Void)result);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse)error);
  }
}
