/*
 * Handles the outcome of the abandon request sent when a copy task fails. An error from that
 * request is logged at info level next to the original failure message, and the listener's abandon
 * gets that original message in both outcomes.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/**
 * Final abandon call at the end of a failed copy operation. Notifies the listener even if
 * abandoning fails.
 */
class AbandonCopyCallback extends Callback {
  final CopyFilesTask2 task;
  /**
   * Failure text from the copy itself; the abandon request's own error is never passed to the
   * listener.
   */
  final String errorMessage;

  AbandonCopyCallback(CopyFilesTask2 task, String errorMessage) {
    this.task = task;
    this.errorMessage = errorMessage;
  }

  public void handleSuccess(Void v) {
    task.listener.abandon(errorMessage);
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    Logging.logMessage(
        Logging.LEVEL_INFO,
        this,
        "Error while abandoning copy task with error '%s', ignoring: %s",
        errorMessage, error);
    task.listener.abandon(errorMessage);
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
