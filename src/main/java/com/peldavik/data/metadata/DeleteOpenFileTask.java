package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Closes the handle of a file and deletes its data; queued under the file id.
 */
class DeleteOpenFileTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;

  DeleteOpenFileTask(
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
    // Takes the open handle itself, unlike DeleteClosedFileTask, which needs only the file id and
    // format.
    owner.executeDeleteOpenFile(file, getCallback());
  }

  @Override
  public String getDescription() {
    return "deleteOpenFile";
  }
}
