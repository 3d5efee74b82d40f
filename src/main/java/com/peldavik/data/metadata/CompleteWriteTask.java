/*
 * Answers a complete-write request with the file's current write response. run() loads the file
 * handle through the owner's object store and passes its getWriteResponse() to the callback. For
 * scheduling, the key is the file id, the priority is 0 and the deadline is the owner's start
 * time.
 */
package com.peldavik.data.metadata;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Queued under the file id behind the file's pending writes, so it runs once they are done; it
 * answers with the file's write response after them.
 */
class CompleteWriteTask extends AbstractRpcTask {
  final StorageStage owner;
  final ReplicatedFile file;
  final long expectedObjectVersion;
  final long timeoutToFinalizeWrites;
  final long size;
  final EcCommitOptions replicationOptions;

  CompleteWriteTask(
      StorageStage owner,
      Callback taskCallback,
      ReplicatedFile file,
      long expectedObjectVersion,
      long timeoutToFinalizeWrites,
      Callback callback,
      long size,
      EcCommitOptions replicationOptions) {
    super(callback);
    this.owner = owner;
    this.file = file;
    this.expectedObjectVersion = expectedObjectVersion;
    this.timeoutToFinalizeWrites = timeoutToFinalizeWrites;
    this.size = size;
    this.replicationOptions = replicationOptions;
  }

  @Override
  public void run() {
    try {
      // Catches Throwable, not only exceptions. A failure while loading the handle is therefore
      // turned into an error response built from the file id and the label completeWrite and sent
      // to onFailure, instead of escaping run().
      getCallback().onSuccess(file.loadFileHandle(owner.objectStore).getWriteResponse());
    } catch (Throwable e) {
      getCallback().onFailure(
          owner.deviceHandle.toErrorResponse(file.getFileId(), "completeWrite", e));
    }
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
    return false;
  }

  @Override
  public String getDescription() {
    return "completeWrite";
  }

  @Override
  public long getSchedulingDeadline() {
    return owner.startTime;
  }
}
