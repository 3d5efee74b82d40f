/*
 * Serves truncate-log requests. After a format and replica set check, it asks the device's lock
 * operations for the file's truncate log at the request's required truncate version. The entries
 * come back through a GetTruncateLogCallback, which calls this handler's complete or fail.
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
import com.peldavik.proto.STORAGESERVICEREPLICATION.GetTruncateLogRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class GetTruncateLogHandler extends ReplicationOperation {

  public GetTruncateLogHandler(Map requestParsers) {
    super(requestParsers, replicationOpsInFlight.counter("op=getTruncateLog"));
  }

  protected boolean isValidRequest(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, ReusableBuffer buffer) {
    // The buffer is ignored, and no truncate version range is checked here.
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
    doGetTruncateLog((STORAGESERVICEREPLICATION.GetTruncateLogRequest) request, buffer, requestContext, fileReference, storageDevice,
        stats, calledFromNetworkQueue);
  }

  @Override
  protected boolean validate(Message request, ReusableBuffer buffer) {
    return isValidRequest((STORAGESERVICEREPLICATION.GetTruncateLogRequest) request, buffer);
  }

  protected void doGetTruncateLog(STORAGESERVICEREPLICATION.GetTruncateLogRequest request, ReusableBuffer buffer, RpcContext requestContext,
      OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue) {
    final ReplicatedFile file = fileReference.getFile();
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "getTruncateLog (f:%s)", file.getFileId());
    // The required truncate version is passed through as is; how it limits the returned log is
    // decided by getTruncateLog.
    storageDevice.getLockOperations().getTruncateLog(file, request.getRequiredTruncateVersion(),
        new GetTruncateLogCallback(this, requestContext, fileReference, stats), calledFromNetworkQueue);
  }

}
