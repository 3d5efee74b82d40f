package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Releases the open handle of a file; queued under the file id.
 */
class CloseFileTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;

  CloseFileTask(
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
    // Closing is done by the owner; its result reaches the sink given at construction through
    // getCallback().
    owner.executeCloseFile(file, getCallback());
  }

  @Override
  public String getDescription() {
    return "closeFile";
  }
}
