/*
 * Holds the file to be marked closed, with the file id and sink going to the NamedStorageTask
 * base; run hands the file and the task's callback to the owning stage's executeNotifyCloseFile.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Marks a file as gracefully closed; queued under the file id.
 */
class NotifyCloseTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;

  NotifyCloseTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile file) {
    super(fileId, sink);
    this.owner = owner;
    this.file = file;
  }

  @Override
  public void run() {
    owner.executeNotifyCloseFile(file, getCallback());
  }

  @Override
  public String getDescription() {
    return "notifyCloseFile";
  }
}
