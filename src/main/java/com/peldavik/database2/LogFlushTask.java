/*
 * A replica task that completes the owner's current log batch if it is still open, then reports
 * success on the RPC future. An error delivered to the task fails that future instead.
 */
package com.peldavik.database2;

import com.peldavik.b.f.replica.ReplicaTask;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Flush log queue.
 */
class LogFlushTask extends ReplicaTask {
  final RpcFuture callback;
  final Database owner;

  LogFlushTask(Database database, ReplicaLogState executor, RpcFuture future) {
    super(executor);
    this.owner = database;
    this.callback = future;
  }
  
  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public void execute() {
    // Only an unfinished batch is completed and logged, so running the task again on a finished
    // batch just reports success.
    if (!owner.log.getBatch().isDone()) {
      Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Flushing log batch %s of database %s.",
          owner.deviceName, owner.log.getBatch(), owner.databaseName);
      owner.log.getBatch().complete();
    }
    callback.onSuccess(null);
  }

  public void handleError(ErrorResponse error) {
    callback.fail(error);
  }
  
  @Override
  public void onError(Object error) {
    handleError((ErrorResponse)error);
  }
}
