package com.peldavik.copy;

import com.peldavik.copyfiles.FileEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Receives the listed S3 objects: each counts as pending until done. Directory objects (keys
 * ending with '/') have nothing to copy; null ends the listing and drops the listing's own count.
 */
class FileEntryCallback extends Callback<FileEntry, ErrorResponse> {
  final CopyFilesTask task;

  FileEntryCallback(CopyFilesTask task) {
    this.task = task;
  }

  @Override
  public void handle(FileEntry entry) {
    if (entry == null) {
      // End of the listing: drops the count the listing held, so the task can finish once all
      // entries are done.
      task.onFileDone(null);
      return;
    }
    // Counted before any work starts, so the pending count cannot reach zero while this entry is
    // in flight.
    task.pendingCount.incrementAndGet();
    if (entry.getStorageInfo() == FileType.DIRECTORY) {
      task.recordFileError(entry);
    } else {
      task.runCopy(entry);
    }
  }

  @Override
  public void onError(ErrorResponse error) {
    task.handleError("while listing the source bucket", error);
  }
}
