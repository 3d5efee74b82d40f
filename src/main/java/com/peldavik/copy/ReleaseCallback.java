/*
 * Runs after the copy jobs are finished. It starts deleting the temporary files directory without
 * waiting for the result, then passes success to the next callback.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReleaseCallback extends Callback {
  final Callback next;
  final CopyFilesTask task;

  ReleaseCallback(CopyFilesTask task, Callback next) {
    this.task = task;
    this.next = next;
  }

  public void onDone(Void result) {
    this.task.fileCopier.deleteDirectory(NoOpCallback.instance());
    this.next.onSuccess(null);
  }

  /**
   * An error from finishing the jobs is dropped: cleanup and the next step run exactly as on
   * success.
   */
  public void onDoneError(RPC.RPCHeader.ErrorResponse error) {
    this.task.fileCopier.deleteDirectory(NoOpCallback.instance());
    this.next.onSuccess(null);
  }

  @Override
  public void handle(Object result) {
    onDone((Void) result);
  }

  @Override
  public void onError(Object error) {
    onDoneError((RPC.RPCHeader.ErrorResponse) error);
  }
}
