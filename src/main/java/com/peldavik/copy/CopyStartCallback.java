/*
 * Reacts to the copy-start request. Success makes the task refresh its state, and an error fails
 * the task with the error's message text.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class CopyStartCallback extends Callback {
  final CopyFilesTask2 task;

  CopyStartCallback(CopyFilesTask2 task) {
    this.task = task;
  }

  public void handleSuccess(Void v) {
    task.refreshTaskState();
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    task.fail(error.getErrorMessage());
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Void) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
