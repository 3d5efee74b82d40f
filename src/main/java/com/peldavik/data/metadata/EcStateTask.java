/*
 * A queued storage task that, when run, asks the owning storage stage to read a file's EC state.
 * It hands on the force flag, the replication master epoch and the callback of the base task,
 * which gets the file id and response sink.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Reads the EC state of a file; queued under the file id.
 */
class EcStateTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final boolean forceComputeLastObjectSize;
  final int replicationMasterEpoch;

  EcStateTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile file,
      boolean forceComputeLastObjectSize,
      int replicationMasterEpoch) {
    super(fileId, sink);
    this.owner = owner;
    this.file = file;
    this.forceComputeLastObjectSize = forceComputeLastObjectSize;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    owner.executeGetEcState(file, forceComputeLastObjectSize, replicationMasterEpoch, getCallback());
  }

  @Override
  public String getDescription() {
    return "getEcState";
  }
}
