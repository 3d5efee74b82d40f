/*
 * Serves replica status requests. A valid request is passed, with its primary epoch, to the EC
 * handler of the device's chunk store, which reports the replica state to a
 * GetReplicaStatusCallback. createTimer starts a timer on a shared latency histogram, and the
 * stats value given to execute travels on to the callback. The calling task goes to the callback
 * and its context goes to the EC handler, which lets the callback assert that it is answered on
 * that same context.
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
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicaStatusRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class GetReplicaStatusHandler extends ReplicationOperation {
  /**
   * The histogram is static, so all instances share it; its buckets use the library's microsecond
   * latency bounds.
   */
  private static final LatencyHistogramMetric getReplicaStatusLatency = new LatencyHistogramMetric(
      "/data/replication/get_replica_status/latency", "total latency of backup get replica status operations",
      LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);

  public GetReplicaStatusHandler(Map requestParsers) {
    super(requestParsers, replicationOpsInFlight.counter("op=getReplicaStatus"));
  }

  protected boolean isValidRequest(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, ReusableBuffer buffer) {
    // A file id must be present, in addition to the common format and replica set checks.
    return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
        && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && request.hasFileId();
  }

  @Override
  protected BucketedTimer createTimer() {
    return getReplicaStatusLatency.startTimer();
  }

  @Override
  protected void execute(Message request, ReusableBuffer buffer, RpcContext requestContext, OpenFileRef fileReference,
      StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue) {
    doGetReplicaStatus((STORAGESERVICEREPLICATION.ReplicaStatusRequest) request, buffer, requestContext, fileReference,
        storageDevice, stats, calledFromNetworkQueue);
  }

  @Override
  protected boolean validate(Message request, ReusableBuffer buffer) {
    return isValidRequest((STORAGESERVICEREPLICATION.ReplicaStatusRequest) request, buffer);
  }

  protected void doGetReplicaStatus(STORAGESERVICEREPLICATION.ReplicaStatusRequest request, ReusableBuffer buffer,
      RpcContext requestContext, OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats,
      Task calledFromNetworkQueue) {
    final ReplicatedFile file = fileReference.getFile();
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "getReplicaStatus (f:%s)", file.getFileId());
    storageDevice.getChunkStore().getEcHandler().requestReplicaStatus(file, request.getRequestPrimaryEpoch(),
        new GetReplicaStatusCallback(this, calledFromNetworkQueue, requestContext, fileReference, stats),
        calledFromNetworkQueue.getContext());
  }
}
