package com.peldavik.copy;

import com.peldavik.copyfiles.FileEntry;
import com.peldavik.foundation.concurrent.Callback;

/** Records the outcome of copying one S3 object and marks it done. */
class CopyDoneCallback extends Callback<TaskUpdate, TaskResult> {
  final CopyFilesTask task;
  final FileEntry entry;

  CopyDoneCallback(CopyFilesTask task, FileEntry entry) {
    this.task = task;
    this.entry = entry;
  }

  /** An empty object has no bytes to count (and no Peldavik metadata to fall back on). */
  @Override
  public void handle(TaskUpdate update) {
    // Only a FINISHED copy of a non-empty object counts as copied. NO_ACTION_REQUIRED, replication
    // factor updates and empty objects count as no-action files.
    if (update.getType() == UpdateType.FINISHED && entry.size() > 0) {
      task.progress.recordSuccessfulCopy(entry);
    } else {
      task.progress.countNoActionFile();
    }
    // Marked done after counting, whatever the outcome.
    task.onFileDone(entry);
  }

  @Override
  public void onError(TaskResult error) {
    task.handleCopyError(entry, error);
  }
}
