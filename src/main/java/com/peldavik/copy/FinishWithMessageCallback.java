/*
 * Finishes the task with a fixed message once the temporary files directory has been deleted;
 * CopyFilesTask.finishTask creates it with the failure text.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FinishWithMessageCallback extends Callback {
  final String message;
  final CopyFilesTask task;

  FinishWithMessageCallback(CopyFilesTask task, String message) {
    this.task = task;
    this.message = message;
  }

  public void onFinish(Void result) {
    this.task.listener.finish(this.message);
  }

  /**
   * A failed delete is only logged at info level, and the task still finishes with the same
   * message, so a cleanup error never replaces the original text.
   */
  public void onFinishError(RPC.RPCHeader.ErrorResponse error) {
    Logging.logMessage(
        Logging.LEVEL_INFO,
        this,
        "Error while finishing copy task with error '%s', ignoring: %s",
        this.message,
        error);
    this.task.listener.finish(message);
  }

  @Override
  public void handle(Object result) {
    onFinish((Void) result);
  }

  @Override
  public void onError(Object error) {
    onFinishError((RPC.RPCHeader.ErrorResponse) error);
  }
}
