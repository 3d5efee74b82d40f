/*
 * Initializes a backup replica of a file. A valid request's init state is passed to the device's
 * delete operations, and completion reaches an InitializeBackupCallback created with this handler
 * as its owner. createTimer starts a timer on a shared latency histogram for each call.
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
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.proto.STORAGESERVICEREPLICATION.InitializeBackupRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class InitializeBackupHandler extends ReplicationOperation {
  /**
   * The histogram is static, so every instance records into one histogram with microsecond latency
   * bounds.
   */
  private static final LatencyHistogramMetric initializeBackupLatency = new LatencyHistogramMetric(
      "/data/replication/initialize_backup/latency", "total latency of initialize backup operations",
      LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  public InitializeBackupHandler(Map requestParsers) {
    super(requestParsers, replicationOpsInFlight.counter("op=initializeBackup"));
  }

  protected boolean isValidRequest(STORAGESERVICEREPLICATION.InitializeBackupRequest request, ReusableBuffer buffer) {
    // An init state with freeze set is rejected. For an unset init state, getInitState returns the
    // default instance, which has no freeze, so a request without an init state passes this check.
    return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
        && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && !request.getInitState().hasFreeze();
  }

  @Override
  protected BucketedTimer createTimer() {
    // Unlike most handlers here, this one returns a started timer rather than null.
    return initializeBackupLatency.startTimer();
  }

  @Override
  protected void execute(Message request, ReusableBuffer buffer, RpcContext requestContext, OpenFileRef fileReference,
      StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue) {
    doInitializeBackup((STORAGESERVICEREPLICATION.InitializeBackupRequest) request, buffer, requestContext, fileReference,
        storageDevice, stats, calledFromNetworkQueue);
  }

  @Override
  protected boolean validate(Message request, ReusableBuffer buffer) {
    return isValidRequest((STORAGESERVICEREPLICATION.InitializeBackupRequest) request, buffer);
  }

  protected void doInitializeBackup(STORAGESERVICEREPLICATION.InitializeBackupRequest request, ReusableBuffer buffer,
      RpcContext requestContext, OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats,
      Task calledFromNetworkQueue) {
    final ReplicatedFile file = fileReference.getFile();
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "initializeBackup (f:%s)", file.getFileId());
    // The whole init state message goes to initializeBackup, and only its freeze field has been
    // checked beforehand.
    storageDevice.getDeleteOperations().initializeBackup(file, request.getInitState(),
        new InitializeBackupCallback(this, requestContext, fileReference, stats), calledFromNetworkQueue);
  }
}
