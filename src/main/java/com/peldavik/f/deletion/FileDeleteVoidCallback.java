/*
 * Completes one file deletion whose call returns no result: the file's size is counted as
 * processed and its id is marked finished in the task's iterator, while an error fails the whole
 * deletion task.
 */
package com.peldavik.f.deletion;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileDeleteVoidCallback extends Callback<Void, ErrorResponse> {
  final VolumeDeletionTask owner;
  final FileToDelete file;

  FileDeleteVoidCallback(VolumeDeletionTask owner, FileToDelete file) {
    this.owner = owner;
    this.file = file;
  }

  @Override
  public void handle(Void result) {
    ((FileSizeSink) owner.task.getProgressTracker()).addProcessedFile(file.getFileSize());
    owner.fileIterator.markFinished(file.getFileId());
  }

  @Override
  public void onError(ErrorResponse error) {
    owner.failTask("during file deletion", error);
  }
}
