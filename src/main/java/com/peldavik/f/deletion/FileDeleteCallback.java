/*
 * Completes the deletion of one file for a VolumeDeletionTask. A result with failures is added to
 * the progress tracker as failures; otherwise the file's size is counted as processed. Either way,
 * the file is marked finished in the task's iterator, and an error response fails the whole task.
 */
package com.peldavik.f.deletion;

import com.peldavik.f.scrub.OperationResult;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileDeleteCallback extends Callback<OperationResult, ErrorResponse> {
  final VolumeDeletionTask owner;
  final FileToDelete file;

  FileDeleteCallback(VolumeDeletionTask owner, FileToDelete file) {
    this.owner = owner;
    this.file = file;
  }

  @Override
  public void handle(OperationResult result) {
    if (result.getFailureCount() > 0) {
      ((FileSizeSink) owner.task.getProgressTracker()).addFailures(result);
    } else {
      ((FileSizeSink) owner.task.getProgressTracker()).addProcessedFile(file.getFileSize());
    }
    owner.fileIterator.markFinished(file.getFileId());
  }

  @Override
  public void onError(ErrorResponse error) {
    owner.failTask("during file deletion", error);
  }
}
