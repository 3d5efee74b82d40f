/*
 * Receives the file count and size that the placement task requested at start, stores both in the
 * task's collected metrics, then either ends the task or continues to the layout version request;
 * any RPC error goes to the task's error handling, which abandons on retryable errors and
 * otherwise finishes with a message.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.PlacementProgressRecorder;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** Callback which receives the file count and starts the task execution. */
class TaskCountCallback extends Callback {

  final EnforcePlacementTask task;

  TaskCountCallback(EnforcePlacementTask task) {
    this.task = task;
  }

  public void onFileCount(FileStats fileCount) {
    ((PlacementProgressRecorder) task.taskContext.getProgressTracker())
        .getCollectedMetrics()
        .setFileCount(fileCount.getFileCount());
    ((PlacementProgressRecorder) task.taskContext.getProgressTracker())
        .getCollectedMetrics()
        .setSizeInBytes(fileCount.getSizeInBytes());

    // An empty volume finishes at once and still updates the accounting.
    if (fileCount.getFileCount() == 0) {
      // Finishing here still updates the volume's accounting and reports no error message.
      task.finish();
    } else {
      // Requests the metadata layout version, which picks the file id order for the queue.
      task.initialize();
    }
  }

  public void reportError(RPC.RPCHeader.ErrorResponse errorResponse) {
    task.handleError(errorResponse);
  }

  @Override
  public void handle(Object result) {
    onFileCount((FileStats) result);
  }

  @Override
  public void onError(Object errorResponse) {
    reportError((RPC.RPCHeader.ErrorResponse) errorResponse);
  }
}
