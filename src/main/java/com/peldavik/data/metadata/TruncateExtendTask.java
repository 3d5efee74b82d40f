/*
 * Carries one truncate that extends a file, queued under the file id through NamedStorageTask; run
 * passes the file, current object version, first block offset, object number, size, commit options
 * and replication master epoch, with the callback, to the owning stage's executeTruncateExtend.
 * Nothing is checked or derived here.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;

/**
 * Extends a file by a truncate; queued under the file id.
 */
class TruncateExtendTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final long currentObjectVersion;
  final long firstBlockOffset;
  final long objectNumber;
  final long size;
  final EcCommitOptions replicationOption;
  final int replicationMasterEpoch;

  TruncateExtendTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile file,
      long currentObjectVersion,
      long firstBlockOffset,
      long objectNumber,
      long size,
      EcCommitOptions replicationOption,
      int replicationMasterEpoch) {
    super(fileId, sink);
    this.owner = owner;
    this.file = file;
    this.currentObjectVersion = currentObjectVersion;
    this.firstBlockOffset = firstBlockOffset;
    this.objectNumber = objectNumber;
    this.size = size;
    this.replicationOption = replicationOption;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    // Four of these arguments are adjacent longs, so a reordering on either side would compile
    // unnoticed; keep this call aligned with the constructor and the callee.
    owner.executeTruncateExtend(file, currentObjectVersion, firstBlockOffset, objectNumber, size, replicationOption, replicationMasterEpoch, getCallback());
  }

  @Override
  public String getDescription() {
    return "truncateExtend";
  }
}
