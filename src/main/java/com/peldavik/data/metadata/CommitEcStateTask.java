/*
 * Holds the arguments of an EC state commit until the queue runs the task. It then calls
 * StorageStage.executeCommitEcState with the file, EC file size, logical close and recardinalize
 * flags, the replication master epoch and the callback the base task supplies.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;

/**
 * Commits the EC state of a file; queued under the file id.
 */
class CommitEcStateTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;
  /**
   * Size in bytes, passed to the commit as is; this task does not check it against the file.
   */
  final long ecFileSizeInBytes;
  final boolean logicalClose;
  final boolean recardinalize;
  final int replicationMasterEpoch;

  CommitEcStateTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile file,
      long ecFileSizeInBytes,
      boolean logicalClose,
      boolean recardinalize,
      int replicationMasterEpoch) {
    super(fileId, sink);
    this.owner = owner;
    this.file = file;
    this.ecFileSizeInBytes = ecFileSizeInBytes;
    this.logicalClose = logicalClose;
    this.recardinalize = recardinalize;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    owner.executeCommitEcState(file, ecFileSizeInBytes, logicalClose, recardinalize, replicationMasterEpoch, getCallback());
  }

  @Override
  public String getDescription() {
    return "commitEcState";
  }
}
