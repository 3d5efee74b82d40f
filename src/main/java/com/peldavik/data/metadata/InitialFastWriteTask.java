/*
 * Captures the arguments of one initial fast write so a queue can run it later as a task keyed by
 * the file id; run passes them, with the task's callback, to the owning stage's
 * executeInitialFastWrite. Its scheduling answers are fixed: priority 0, never started, rejected
 * exactly when built cancellable, deadline equal to the owner's startTime, and a weight estimated
 * from bufferSize.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Queued initial fast write (a write to an empty file) under the file id; a cancellable write may be rejected from the queue.
 */
class InitialFastWriteTask extends AbstractRpcTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final ObjectWrite objectWrite;
  final boolean close;
  final boolean disableCompressionOnThisWrite;
  final boolean sync;
  final ReusableBuffer buffer;
  final EcCommitOptions replicationOptions;
  /**
   * Used only by getWeight; it is not passed on to executeInitialFastWrite.
   */
  final long bufferSize;
  final boolean cancellable;

  InitialFastWriteTask(
      StorageStage owner,
      Callback callback,
      ReplicatedFile file,
      ObjectWrite objectWrite,
      boolean sync,
      boolean disableCompressionOnThisWrite,
      boolean close,
      ReusableBuffer buffer,
      EcCommitOptions replicationOptions,
      long bufferSize,
      boolean cancellable) {
    super(callback);
    this.owner = owner;
    this.file = file;
    this.objectWrite = objectWrite;
    this.close = close;
    this.disableCompressionOnThisWrite = disableCompressionOnThisWrite;
    this.sync = sync;
    this.buffer = buffer;
    this.replicationOptions = replicationOptions;
    this.bufferSize = bufferSize;
    this.cancellable = cancellable;
  }

  @Override
  public void run() {
    owner.executeInitialFastWrite(file, objectWrite, sync, disableCompressionOnThisWrite, close,
        buffer, replicationOptions, getCallback());
  }

  @Override
  public String getKey() {
    return file.getFileId();
  }

  @Override
  public long getSchedulingPriority() {
    return 0;
  }

  @Override
  public boolean isStarted() {
    return false;
  }

  @Override
  public boolean isRejected() {
    // A cancellable write reports itself as rejected from the moment it is built, while a
    // non-cancellable one never does.
    return cancellable;
  }

  @Override
  public String getDescription() {
    return "initialFastWrite";
  }

  @Override
  public double getWeight() {
    return owner.storageConfig.estimateWriteMillis(bufferSize);
  }

  @Override
  public long getSchedulingDeadline() {
    return owner.startTime;
  }
}
