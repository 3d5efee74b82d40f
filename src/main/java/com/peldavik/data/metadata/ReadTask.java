/*
 * Carries one read request as a prioritized task and, when run, passes all of its stored read
 * parameters and its callback to the owner's executeReadWithResponse. Its scheduling weight is the
 * owner storage config's time estimate for the requested length.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;

class ReadTask extends PrioritizedTask {
  final ReplicatedFile fileParam;
  final long offset;
  final long length;
  final int flags;
  final boolean fromLocal;
  final boolean looksSequential;
  final boolean skipChecksums;
  /**
   * A write response rather than a number; it is handed to the read unchanged.
   */
  final GlobalTypes.OSDWriteResponse expectedVersion;
  final FILEDATAMODEL.FileAccessCapability.Mode accessMode;
  /**
   * The owner supplies both the read implementation and the storage config used for the weight.
   */
  final StorageStage owner;

  ReadTask(
      StorageStage owner,
      String fileId,
      long priority,
      boolean skipQueue,
      ResponseSink sink,
      ReplicatedFile fileParam,
      long offset,
      long length,
      int flags,
      boolean fromLocal,
      boolean looksSequential,
      boolean skipChecksums,
      GlobalTypes.OSDWriteResponse expectedVersion,
      FILEDATAMODEL.FileAccessCapability.Mode accessMode) {
    // The file id is the queue key unless skipQueue is set; then the task has no key and is
    // reported as started at once.
    super(fileId, priority, skipQueue, sink);
    this.owner = owner;
    this.fileParam = fileParam;
    this.offset = offset;
    this.length = length;
    this.flags = flags;
    this.fromLocal = fromLocal;
    this.looksSequential = looksSequential;
    this.skipChecksums = skipChecksums;
    this.expectedVersion = expectedVersion;
    this.accessMode = accessMode;
  }

  @Override
  public void run() {
    // Parameters are passed in the same order as stored; the callback comes from the superclass.
    owner.executeReadWithResponse(
        fileParam,
        offset,
        length,
        flags,
        fromLocal,
        looksSequential,
        skipChecksums,
        expectedVersion,
        accessMode,
        getCallback());
  }

  @Override
  public double getWeight() {
    // The estimate uses the read length.
    return owner.storageConfig.estimateReadMillis(length);
  }

  @Override
  public String getDescription() {
    // Fixed description string, identical for every read task.
    return "readI";
  }
}
