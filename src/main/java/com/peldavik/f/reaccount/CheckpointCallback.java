/*
 * Takes the file count for a reaccount task, stores it as the progress total and then tells the
 * owner to begin checkpointing. The untyped handle and onError casts forward to the typed methods,
 * and errors reach the owner's handleError.
 */
package com.peldavik.f.reaccount;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CheckpointCallback extends Callback {
  final ReaccountTask owner;

  CheckpointCallback(ReaccountTask owner) {
    this.owner = owner;
  }

  public void handleFileCount(FileStats fileCount) {
    ((ReaccountProgressReporter) this.owner.context.getProgressTracker()).getCollectedMetrics()
        .setFileCount(
            fileCount.getFileCount());
    // The total file count is stored before checkpointing so progress has a denominator.
    this.owner.beginCheckpoint();
  }

  public void handleError(ErrorResponse error) {
    this.owner.handleError(error);
  }

  @Override
  public void handle(Object result) {
    handleFileCount((FileStats) result);
  }

  /**
   * The error object is cast to ErrorResponse before it reaches the owner.
   */
  @Override
  public void onError(Object error) {
    handleError((ErrorResponse) error);
  }
}
