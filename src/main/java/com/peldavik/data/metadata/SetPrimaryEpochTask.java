/*
 * Queues a primary-epoch update under the file id through NamedStorageTask; run forwards the file
 * and replicationMasterEpoch, with the task's callback, to the owning stage's
 * executeSetPrimaryEpoch, which does the storing. The task keeps no other state.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Stores the primary epoch of a file; queued under the file id.
 */
class SetPrimaryEpochTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final int replicationMasterEpoch;

  SetPrimaryEpochTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile file,
      int replicationMasterEpoch) {
    super(fileId, sink);
    this.owner = owner;
    this.file = file;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    owner.executeSetPrimaryEpoch(file, replicationMasterEpoch, getCallback());
  }

  @Override
  public String getDescription() {
    return "setPrimaryEpoch";
  }
}
