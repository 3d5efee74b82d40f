/*
 * Routes the outcome of a copy's start step to its task: success calls startCopy, and an error
 * ends the task with the error's text.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StartCopyCallback extends Callback {
  final CopyFilesTask task;

  StartCopyCallback(CopyFilesTask task) {
    this.task = task;
  }

  public void onReady(Void result) {
    this.task.startCopy();
  }

  public void onStartError(RPC.RPCHeader.ErrorResponse error) {
    // Finishing here also attempts to delete the temporary directory that could not be prepared.
    this.task.finishTask(error.toString());
  }

  @Override
  public void handle(Object result) {
    // The casts assume a Void result and an ErrorResponse error; any other type fails with
    // ClassCastException.
    onReady((Void) result);
  }

  @Override
  public void onError(Object error) {
    onStartError((RPC.RPCHeader.ErrorResponse) error);
  }
}
