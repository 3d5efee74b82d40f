/*
 * Queues a metadata lookup as a prioritized task: fileId serves the PrioritizedTask base, while
 * run passes the separate metadataFileId and persistent format, with the callback, to the owning
 * stage's executeGetFileMetadata.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.proto.FILEDATAMODEL;

/**
 * Reads the persisted metadata of a file.
 */
class WriteFileMetadataTask extends PrioritizedTask {
  final StorageStage owner;
  final String metadataFileId;
  final FILEDATAMODEL.PersistentFormat persistentFormat;

  WriteFileMetadataTask(
      StorageStage owner,
      String fileId,
      long priority,
      boolean skipQueue,
      ResponseSink sink,
      String metadataFileId,
      FILEDATAMODEL.PersistentFormat persistentFormat) {
    super(fileId, priority, skipQueue, sink);
    this.owner = owner;
    // May differ from the queue's fileId; only metadataFileId reaches the lookup.
    this.metadataFileId = metadataFileId;
    this.persistentFormat = persistentFormat;
  }

  @Override
  public void run() {
    owner.executeGetFileMetadata(metadataFileId, persistentFormat, getCallback());
  }

  @Override
  public String getDescription() {
    return "getFileMetadata";
  }
}
