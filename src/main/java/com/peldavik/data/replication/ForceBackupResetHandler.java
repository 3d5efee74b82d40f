/*
 * Handles requests that force a backup replica's reset state. After checking the request's on-disk
 * format and replica set, it passes the requested backup reset state for the file to the device's
 * delete operations. The outcome arrives asynchronously at a ForceBackupResetCallback, which calls
 * back into this handler's complete or fail.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ForceBackupResetRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class ForceBackupResetHandler extends ReplicationOperation {
  public ForceBackupResetHandler(Map requestParsers) {
    super(requestParsers, replicationOpsInFlight.counter("op=forceBackupReset"));
  }

  /**
   * The buffer is ignored. Validity depends only on positive block and object sizes in the on-disk
   * format plus a replica set, and the requested reset state is not checked here.
   */
  protected boolean isValidRequest(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, ReusableBuffer buffer) {
    return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
        && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet();
  }

  @Override
  protected BucketedTimer createTimer() {
    // No latency timer is created for this operation.
    return null;
  }

  @Override
  protected void execute(Message request, ReusableBuffer buffer, RpcContext requestContext, OpenFileRef fileReference,
      StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue) {
    doForceBackupReset((STORAGESERVICEREPLICATION.ForceBackupResetRequest) request, buffer, requestContext, fileReference,
        storageDevice, stats, calledFromNetworkQueue);
  }

  @Override
  protected boolean validate(Message request, ReusableBuffer buffer) {
    return isValidRequest((STORAGESERVICEREPLICATION.ForceBackupResetRequest) request, buffer);
  }

  protected void doForceBackupReset(STORAGESERVICEREPLICATION.ForceBackupResetRequest request, ReusableBuffer buffer,
      RpcContext requestContext, OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats,
      Task calledFromNetworkQueue) {
    final ReplicatedFile file = fileReference.getFile();
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "forceBackupReset (f:%s)", file.getFileId());
    // The log line is written before the call, so the file id appears in the debug log even if the
    // reset later fails.
    storageDevice.getDeleteOperations().forceBackupReset(file, request.getBackupResetState(),
        new ForceBackupResetCallback(this, requestContext, fileReference, stats), calledFromNetworkQueue);
  }
}
