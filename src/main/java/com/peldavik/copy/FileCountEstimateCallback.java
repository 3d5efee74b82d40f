/*
 * Records the source's estimated file count and byte size in the task's progress metrics, then
 * starts the copy worker. An error goes to the task's handleError with a label naming this step.
 */
package com.peldavik.copy;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC;

class FileCountEstimateCallback extends Callback {
  final CopyFilesTask2 task;

  FileCountEstimateCallback(CopyFilesTask2 task) {
    this.task = task;
  }

  public void handleSuccess(FileStats stats) {
    task
        .taskDescriptor
        .getProgressTracker()
        .getCollectedMetrics()
        .setFileCount(stats.getFileCount());
    task
        .taskDescriptor
        .getProgressTracker()
        .getCollectedMetrics()
        .setSizeInBytes(stats.getSizeInBytes());
    // The worker starts only after both totals are stored; on the error path it is not started
    // here.
    task.copyWorkerTask.start();
  }

  public void handleError(RPC.RPCHeader.ErrorResponse error) {
    task.handleError("estimating file count and size", error);
  }

  @Override
  public void handle(Object result) {
    handleSuccess((FileStats) result);
  }

  @Override
  public void onError(Object error) {
    handleError((RPC.RPCHeader.ErrorResponse) error);
  }
}
