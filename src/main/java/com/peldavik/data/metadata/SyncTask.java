/*
 * Passes a file sync on to the owning storage stage: run hands the file and this task's callback
 * to executeSyncFile, which reports the result through that callback.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Syncs a file to disk; queued under the file id.
 */
class SyncTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;

  SyncTask(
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
    owner.executeSyncFile(file, getCallback());
  }

  @Override
  public String getDescription() {
    return "sync";
  }
}
