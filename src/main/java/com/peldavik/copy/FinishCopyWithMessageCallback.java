/*
 * Passes the stored message to the listener's finish once the closing request of a copy returns,
 * in both outcomes of that request.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/** Final callback for a copy operation that is finishing with an error. */
class FinishCopyWithMessageCallback extends Callback {
  final CopyFilesTask2 task;
  /**
   * Message from the copy's failure; it reaches the listener unchanged, and an error from the
   * closing request is logged beside it rather than replacing it.
   */
  final String message;

  FinishCopyWithMessageCallback(CopyFilesTask2 task, String message) {
    this.task = task;
    this.message = message;
  }

  public void handleSuccess(Void v) {
    task.listener.finish(message);
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    Logging.logMessage(
        Logging.LEVEL_INFO, this, "Error while finishing copy task with error '%s', ignoring: %s", message, error);
    task.listener.finish(message);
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
