/*
 * Handles the answer to the file count query sent in CatchUpTask.start. It stores the count and
 * size in the tracker's collected metrics, so a later start skips the query. It then ends the task
 * when no file is counted, or else continues with initialize. Errors go to reportError.
 */
package com.peldavik.catchup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub2.ScrubProgressCounter;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileCountCallback extends Callback {
  final CatchUpTask owner;

  FileCountCallback(CatchUpTask catchUpTask) {
    this.owner = catchUpTask;
  }

  public void handleMetadata(FileStats result) {
    ((ScrubProgressCounter) owner.task.getProgressTracker())
        .getCollectedMetrics()
        .setFileCount(result.getFileCount());
    ((ScrubProgressCounter) owner.task.getProgressTracker())
        .getCollectedMetrics()
        .setSizeInBytes(result.getSizeInBytes());
    // With zero files, finish ends the task without asking for a layout version.
    if (result.getFileCount() == 0) {
      owner.finish();
    } else {
      owner.initialize();
    }
  }

  public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
    owner.reportError(errorResponse);
  }

  @Override
  public void handle(Object o) {
    handleMetadata((FileStats) o);
  }

  @Override
  public void onError(Object o) {
    handleError((RPC.RPCHeader.ErrorResponse) o);
  }
}
