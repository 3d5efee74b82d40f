/*
 * Carries the parameters of one EC read for a prioritized queue: the file id, priority, skipQueue
 * flag and response sink go to the PrioritizedTask base, and run forwards the rest to the owning
 * stage's executeRead with the task's callback. Its weight is the storage config's read-time
 * estimate for the requested size.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.proto.STORAGESERVICE;

/**
 * Prioritised EC read task.
 */
class ReadEcTask extends PrioritizedTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final long firstBlockOffset;
  final long size;
  final int readTimeoutMillis;
  final boolean updateAtime;
  final boolean disableCompressionOnThisRead;
  final STORAGESERVICE.ReadEcOptions readOptions;
  final int replicationMasterEpoch;

  ReadEcTask(
      StorageStage owner,
      String fileId,
      long priority,
      boolean skipQueue,
      ResponseSink sink,
      ReplicatedFile file,
      long firstBlockOffset,
      long size,
      int readTimeoutMillis,
      boolean updateAtime,
      boolean disableCompressionOnThisRead,
      STORAGESERVICE.ReadEcOptions readOptions,
      int replicationMasterEpoch) {
    super(fileId, priority, skipQueue, sink);
    this.owner = owner;
    this.file = file;
    this.firstBlockOffset = firstBlockOffset;
    this.size = size;
    this.readTimeoutMillis = readTimeoutMillis;
    this.updateAtime = updateAtime;
    this.disableCompressionOnThisRead = disableCompressionOnThisRead;
    this.readOptions = readOptions;
    this.replicationMasterEpoch = replicationMasterEpoch;
  }

  @Override
  public void run() {
    // The sixth argument is always false and the ninth always null; this task supplies no value
    // for them, whatever they control in executeRead.
    owner.executeRead(file, firstBlockOffset, size, readTimeoutMillis, updateAtime, false,
        disableCompressionOnThisRead, readOptions, null, replicationMasterEpoch, getCallback());
  }

  @Override
  public double getWeight() {
    return owner.storageConfig.estimateReadMillis(size);
  }

  @Override
  public String getDescription() {
    return "readEc";
  }
}
