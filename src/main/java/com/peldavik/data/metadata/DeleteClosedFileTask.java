/*
 * Queues deletion of the data of a file that is not open. fileId goes to the base task, while
 * closedFileId names the file to delete. When run, the task calls
 * StorageStage.executeDeleteClosedFile with that id, its persistent format and the callback the
 * base task supplies.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.proto.FILEDATAMODEL;

/**
 * Deletes the data of a file that is not open; queued under the file id.
 */
class DeleteClosedFileTask extends NamedStorageTask {
  final StorageStage owner;
  final String closedFileId;
  final FILEDATAMODEL.PersistentFormat persistentFormat;

  DeleteClosedFileTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      String closedFileId,
      FILEDATAMODEL.PersistentFormat persistentFormat) {
    super(fileId, sink);
    this.owner = owner;
    this.closedFileId = closedFileId;
    this.persistentFormat = persistentFormat;
  }

  @Override
  public void run() {
    owner.executeDeleteClosedFile(closedFileId, persistentFormat, getCallback());
  }

  @Override
  public String getDescription() {
    return "deleteClosedFile";
  }
}
