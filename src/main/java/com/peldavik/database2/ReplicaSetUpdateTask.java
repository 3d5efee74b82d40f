package com.peldavik.database2;

import com.peldavik.b.f.replica.ReplicaTask;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaSetUpdateTask extends ReplicaTask {
  final DatabaseState replicaSet;
  final Callback callback2;
  final Database owner;
  ReplicaSetUpdateTask(Database database, ReplicaLogState executor, DatabaseState replicaSet, Callback callback) {
    super(executor);
    this.owner = database;
    this.replicaSet = replicaSet;
    this.callback2 = callback;
  }
  
  @Override
  public void execute() {
    // State is applied before listeners are notified, so they observe the new state. If applyState
    // throws, notification is skipped and the error goes to the callback.
    try {
      owner.purgeState(replicaSet);
      owner.setState(replicaSet);
      callback2.onSuccess(null);
    } catch (ErrorResponseException e) {
      callback2.onFailure(e.getErrorResponse());
    }
  }

  public void handleError(ErrorResponse error) {
    callback2.onFailure(error);
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }
  
  @Override
  public void onError(Object error) {
    handleError((ErrorResponse)error);
  }
}
