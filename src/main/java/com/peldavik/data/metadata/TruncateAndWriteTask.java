/*
 * Holds every truncate-and-write argument until the task runs, then passes them all, plus the
 * task's callback, to the owning StorageStage's executeTruncateAndWrite. The result reaches the
 * sink through the ErrorAwareCallback that NamedStorageTask builds. The scheduler weighs the task
 * by the write estimate for fileSize.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.List;

/**
 * Runs truncateAndWrite as a single unprioritised task queued under the file id.
 */
class TruncateAndWriteTask extends NamedStorageTask {
  final ReplicatedFile fileP;
  final long length;
  final boolean syncedToDrive;
  final long truncatedUpto;
  final long lockVersion;
  final List replicas;
  final ObjectWrite objectWrite;
  final ReusableBuffer dataBuffer;
  final EcCommitOptions callback;
  final boolean isSynchronise;
  final int flags;
  /**
   * Only getWeight reads fileSize; run does not pass it on.
   */
  final long fileSize;
  final StorageStage owner;

  TruncateAndWriteTask(
      StorageStage owner,
      String fileId,
      ResponseSink sink,
      ReplicatedFile fileP,
      long length,
      boolean syncedToDrive,
      long truncatedUpto,
      long lockVersion,
      List replicas,
      ObjectWrite objectWrite,
      ReusableBuffer dataBuffer,
      EcCommitOptions callback,
      boolean isSynchronise,
      int flags,
      long fileSize) {
    // The file id becomes the queue key, so tasks for one file share a queue.
    super(fileId, sink);
    this.owner = owner;
    this.fileP = fileP;
    this.length = length;
    this.syncedToDrive = syncedToDrive;
    this.truncatedUpto = truncatedUpto;
    this.lockVersion = lockVersion;
    this.replicas = replicas;
    this.objectWrite = objectWrite;
    this.dataBuffer = dataBuffer;
    this.callback = callback;
    this.isSynchronise = isSynchronise;
    this.flags = flags;
    this.fileSize = fileSize;
  }

  @Override
  public void run() {
    // The task's callback goes last, so this method's result is delivered to the sink.
    owner.executeTruncateAndWrite(
        fileP,
        length,
        syncedToDrive,
        truncatedUpto,
        lockVersion,
        replicas,
        objectWrite,
        dataBuffer,
        callback,
        isSynchronise,
        flags,
        getCallback());
  }

  @Override
  public String getDescription() {
    return "truncateAndWrite";
  }

  /**
   * Weighted by the estimated write time for the file size given at construction.
   */
  @Override
  public double getWeight() {
    return owner.storageConfig.estimateWriteMillis(fileSize);
  }

  @Override
  public long getSchedulingDeadline() {
    // The deadline is the stage's start time, the same value FileIterationShard reports.
    return owner.startTime;
  }
}
