/*
 * Answers lock-check requests for a file. A request that passes the shape checks is refused during
 * a window after the storage device last resumed. Otherwise the lock is checked through the
 * device's sync operations, and the outcome goes to a CheckLockCallback. Every access mode is
 * allowed, and the handler requests LockMode.NONE.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.filelock.FileLock2;
import com.peldavik.data.filelock.LockMode;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICE.StorageServiceRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;
import java.util.Set;

public class CheckLockHandler extends Checks {

  public CheckLockHandler(Map requestParsers) {
    super(requestParsers, true,
        inFlightOperations.counter("op=checkLock"));
  }

  @Override
  protected boolean isApplicable(STORAGESERVICE.StorageServiceRequest message) {
    // Only a pure check-lock request qualifies: a request that also carries a set-lock or unlock
    // request is rejected, and the lock must pass isValidLock as well as the format, replica set
    // and storage file id checks.
    return message.hasAccessCapability() && message.hasOnDiskFormat()
        && message.getOnDiskFormat().getBlockSizeBytes() > 0 && message.getOnDiskFormat().getObjectSizeBytes() > 0
        && message.hasReplicaSet() && message.hasStorageFileId() && message.hasCheckLockRequest() && !message.hasSetLockRequest()
        && !message.hasUnlockRequest() && isValidLock(message.getCheckLockRequest().getLock());

  }

  @Override
  protected Set allowedAccessModes(STORAGESERVICE.StorageServiceRequest message) {
    return ALL_ACCESS_MODES;
  }

  @Override
  protected BucketedTimer createTimer() {
    return null;
  }

  @Override
  protected void execute(ClientIdentity clientInfo, STORAGESERVICE.StorageServiceRequest request, ReusableBuffer buffer,
      RpcContext requestContext, OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats,
      Task calledFromNetworkQueue) {

    // Lock checks are refused until FILE_LOCK_TIMEOUT has passed since the last resume. For
    // example, after a resume at 10,000 ms with a 30,000 ms timeout, requests before 40,000 ms get
    // LOCK_RESTART_ERROR.
    if (storageDevice.getLastResumeTime() + FILE_LOCK_TIMEOUT.getInMs() > Clock.currentTimeMillis()) {
      sendError(requestContext, LOCK_RESTART_ERROR, fileReference, stats);
      // Returning here keeps the lock check from also running after the error has been sent.
      return;
    }

    storageDevice.getSyncOperations().checkLock(fileReference.getFile(),
        new FileLock2(request.getCheckLockRequest().getLock(), 0L), new CheckLockCallback(this, requestContext, fileReference, stats),
        calledFromNetworkQueue);
  }

  @Override
  protected LockMode getLockMode() {
    return LockMode.NONE;
  }

}
