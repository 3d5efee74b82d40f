/*
 * Continues CopyFilesTask.start after the configuration check: success sets up the destination,
 * and an error finishes the task with the error's message.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class SetupCallback extends Callback {
  final CopyFilesTask task;

  SetupCallback(CopyFilesTask task) {
    this.task = task;
  }

  public void onSetupComplete(Void result) {
    this.task.setUpDestination();
  }

  public void onSetupError(RPC.RPCHeader.ErrorResponse error) {
    // There is nothing to clean up yet, because the temporary directory is created only after this
    // step.
    this.task.listener.finish(error.getErrorMessage());
  }

  @Override
  public void handle(Object result) {
    onSetupComplete((Void) result);
  }

  @Override
  public void onError(Object error) {
    onSetupError((RPC.RPCHeader.ErrorResponse) error);
  }
}
