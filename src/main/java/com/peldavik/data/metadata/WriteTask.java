/*
 * Wraps one object write as a schedulable RPC task. The constructor captures every argument of the
 * write, and run hands them, with the task's callback, to the owning storage stage's executeWrite.
 * The other overrides give the scheduler a key (the file id), a cost estimate from the buffer
 * size, and a deadline taken from the owner's start time. Only bufferSize and cancellable stay out
 * of the write call; they feed getWeight and isRejected.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Queued object write under the file id; a cancellable write may be rejected from the queue.
 */
class WriteTask extends AbstractRpcTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final ObjectWrite objectWrite;
  final long expectedObjectVersion;
  final boolean replace;
  final boolean close;
  final boolean logicalClose;
  final boolean disableCompressionOnThisWrite;
  final boolean truncate;
  final boolean sync;
  final long logEntryVersion;
  final ReusableBuffer bufferNullable;
  final EcCommitOptions replicationOptions;
  final int replicationMasterEpoch;
  /**
   * Used only to estimate the task's weight; the buffer itself is not inspected for this.
   */
  final long bufferSize;
  /**
   * Returned as is by isRejected, so a cancellable task reports itself rejected from the moment it
   * is built.
   */
  final boolean cancellable;

  WriteTask(
      StorageStage owner,
      Callback callback,
      ReplicatedFile file,
      ObjectWrite objectWrite,
      long expectedObjectVersion,
      boolean replace,
      boolean close,
      boolean logicalClose,
      boolean disableCompressionOnThisWrite,
      boolean truncate,
      boolean sync,
      long logEntryVersion,
      ReusableBuffer bufferNullable,
      EcCommitOptions replicationOptions,
      int replicationMasterEpoch,
      long bufferSize,
      boolean cancellable) {
    super(callback);
    this.owner = owner;
    this.file = file;
    this.objectWrite = objectWrite;
    this.expectedObjectVersion = expectedObjectVersion;
    this.replace = replace;
    this.close = close;
    this.logicalClose = logicalClose;
    this.disableCompressionOnThisWrite = disableCompressionOnThisWrite;
    this.truncate = truncate;
    this.sync = sync;
    this.logEntryVersion = logEntryVersion;
    this.bufferNullable = bufferNullable;
    this.replicationOptions = replicationOptions;
    this.replicationMasterEpoch = replicationMasterEpoch;
    this.bufferSize = bufferSize;
    this.cancellable = cancellable;
  }

  @Override
  public void run() {
    // bufferSize and cancellable are not passed on, and the callback comes from the base task, so
    // the write reports to whoever created this task.
    owner.executeWrite(file, objectWrite, expectedObjectVersion, replace, close, logicalClose,
        disableCompressionOnThisWrite, truncate, sync, logEntryVersion, bufferNullable,
        replicationOptions, replicationMasterEpoch, getCallback());
  }

  @Override
  public String getKey() {
    // Every task for the same file reports the same key.
    return file.getFileId();
  }

  @Override
  public long getSchedulingPriority() {
    // Every write task reports priority 0, so priority never orders one write before another.
    return 0;
  }

  @Override
  public boolean isStarted() {
    // Always false: the task never reports itself as started.
    return false;
  }

  @Override
  public boolean isRejected() {
    return cancellable;
  }

  @Override
  public String getDescription() {
    return "write";
  }

  @Override
  public double getWeight() {
    // Cost in estimated milliseconds, derived from bufferSize through the stage's storage config
    // rather than from the buffer.
    return owner.storageConfig.estimateWriteMillis(bufferSize);
  }

  @Override
  public long getSchedulingDeadline() {
    // Every task of one owner shares the owner's startTime as its deadline.
    return owner.startTime;
  }
}
