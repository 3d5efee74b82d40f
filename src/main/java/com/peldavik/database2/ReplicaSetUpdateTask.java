/*
 * A write replica task that purges the owner's state for a target DatabaseState, sets that state
 * and reports success to the callback. An ErrorResponseException from either step, or an error
 * delivered to the task, goes to onFailure.
 */
package com.peldavik.database2;

import com.peldavik.b.f.replica.ReplicaTask;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaSetUpdateTask extends ReplicaTask {
  final DatabaseState newState;
  final Callback callback;
  final Database owner;
  ReplicaSetUpdateTask(Database database, ReplicaLogState executor, DatabaseState newState, Callback callback) {
    super(executor);
    this.owner = database;
    this.newState = newState;
    this.callback = callback;
  }
  
  @Override
  public void execute() {
    try {
      // The purge runs before setState, so if it throws, setState is never reached and the state
      // stays unchanged.
      owner.purgeState(newState);
      owner.setState(newState);
      callback.onSuccess(null);
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
    }
  }

  public void handleError(ErrorResponse error) {
    callback.onFailure(error);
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
