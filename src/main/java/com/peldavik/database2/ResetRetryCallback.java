/*
 * Reacts to a ResetTask's outcome. Success needs no action, while an error asks the task's reset
 * callback to schedule another reset after a delay.
 */
package com.peldavik.database2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ResetRetryCallback extends Callback {
  final ResetTask outer;

  ResetRetryCallback(ResetTask resetTask) {
    this.outer = resetTask;
  }

  public void handleSuccess(Void result) {
    // Nothing to do on success.
  }

  public void handleError(ErrorResponse error) {
    // The delay is 100 milliseconds, since scheduleReset takes milliseconds.
    outer.resetCallback.scheduleReset(100);
  }

  @Override
  public void handle(Object result) {
    handleSuccess((Void)result);
  }

  @Override
  public void onError(Object error) {
    handleError((ErrorResponse)error);
  }
}
