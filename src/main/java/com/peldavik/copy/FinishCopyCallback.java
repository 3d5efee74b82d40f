/*
 * Completes a copy task that succeeded by calling the listener's finish with null instead of a
 * message, whether the closing request succeeds or fails.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

class FinishCopyCallback extends Callback {
  final CopyFilesTask2 task;

  FinishCopyCallback(CopyFilesTask2 task) {
    this.task = task;
  }

  public void handleSuccess(Void v) {
    task.listener.finish(null);
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    // A failed closing request is only logged, and the listener is still told the task finished
    // without a message.
    Logging.logMessage(
        Logging.LEVEL_INFO, this, "Error while finishing copy task with success, ignoring: %s", error);
    task.listener.finish(null);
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
