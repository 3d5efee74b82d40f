/*
 * Carries one truncate for a queue keyed by file id: the file id and sink go to NamedStorageTask,
 * and run hands the file, the written truncate record, the truncate log, the EC commit options and
 * the replication master epoch, with the callback, to the owning stage's
 * executeTruncateAndSaveLog.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.List;

/**
 * Applies a truncate record and saves the truncate log; queued under the file id.
 */
class TruncateAndSaveLogTask extends NamedStorageTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final STORAGESERVICEREPLICATION.TruncateRecord writtenRecord;
  /**
   * A raw List, passed on unchanged; its element type is not checked here.
   */
  final List truncateLog;
  final EcCommitOptions replicationOptions;
  final int replicationMasterEpoch;

  TruncateAndSaveLogTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile file,
      STORAGESERVICEREPLICATION.TruncateRecord writtenRecord,
      List truncateLog,
      EcCommitOptions replicationOptions,
      int replicationMasterEpoch) {
    super(fileId, sink);
    this.owner = owner;
    this.file = file;
    this.writtenRecord = writtenRecord;
    this.truncateLog = truncateLog;
    this.replicationOptions = replicationOptions;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    owner.executeTruncateAndSaveLog(file, writtenRecord, truncateLog, replicationOptions, replicationMasterEpoch, getCallback());
  }

  @Override
  public String getDescription() {
    return "truncateAndSaveLog";
  }
}
