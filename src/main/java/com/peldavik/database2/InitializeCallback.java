package com.peldavik.database2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.replication.log.LogReplayState;

/**
 * Completes an initialization once the existing log is open again: a log grown large or old
 * enough gets a checkpoint.
 */
class InitializeCallback extends Callback {
  final Database owner;
  final LogReplayState state;
  final Callback callback;

  InitializeCallback(Database database, LogReplayState state, Callback callback) {
    this.owner = database;
    this.state = state;
    this.callback = callback;
  }

  @Override
  public void handle(Object result) {
    // This runs before the caller hears of success, so a log grown large or old enough gets its
    // checkpoint first.
    owner.maybeCheckpointOnLog(owner.log);
    // The caller gets completion only, with no result.
    callback.onSuccess(null);
  }

  @Override
  public void onError(Object error) {
    // Errors are expected to be ErrorResponse. Any other type fails this cast.
    callback.onFailure((ErrorResponse) error);
  }
}
