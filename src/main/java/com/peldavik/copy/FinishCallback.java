/*
 * Ends the task listener once the copy jobs are finished: success finishes with a null message,
 * and an error finishes with the error's string form.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FinishCallback extends Callback {
  final CopyFilesTask task;

  FinishCallback(CopyFilesTask task) {
    this.task = task;
  }

  public void onFinishError(RPC.RPCHeader.ErrorResponse error) {
    this.task.listener.finish(error.toString());
  }

  public void onFinish(Void result) {
    this.task.listener.finish(null);
  }

  @Override
  public void handle(Object result) {
    onFinish((Void) result);
  }

  @Override
  public void onError(Object error) {
    // The cast assumes every error delivered here is an ErrorResponse.
    onFinishError((RPC.RPCHeader.ErrorResponse) error);
  }
}
