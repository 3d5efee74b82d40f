/*
 * Holds the values for an object commit-id update in a prioritized queue; the file id, priority,
 * skipQueue flag and sink go to the PrioritizedTask base. run forwards the file, current object
 * version, object number, requested commit id, object size and replication master epoch, with the
 * callback, to the owning stage's executeReserveSpace.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Updates the EC commit id of an object, ordered by the object version.
 */
class UpdateCommitIdTask extends PrioritizedTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final long currentObjectVersion;
  final long objectNumber;
  /**
   * Forwarded as given; nothing here compares it with currentObjectVersion.
   */
  final long requestedCommitId;
  final long objectSize;
  final int replicationMasterEpoch;

  UpdateCommitIdTask(
      StorageStage owner,
      String fileId,
      long priority,
      boolean skipQueue,
      ResponseSink sink,
      ReplicatedFile file,
      long currentObjectVersion,
      long objectNumber,
      long requestedCommitId,
      long objectSize,
      int replicationMasterEpoch) {
    super(fileId, priority, skipQueue, sink);
    this.owner = owner;
    this.file = file;
    this.currentObjectVersion = currentObjectVersion;
    this.objectNumber = objectNumber;
    this.requestedCommitId = requestedCommitId;
    this.objectSize = objectSize;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    owner.executeReserveSpace(file, currentObjectVersion, objectNumber, requestedCommitId, objectSize,
        replicationMasterEpoch, getCallback());
  }

  @Override
  public String getDescription() {
    return "updateEcObjectCommitId";
  }
}
