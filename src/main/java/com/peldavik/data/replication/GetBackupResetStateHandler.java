/*
 * Handles backup reset state requests. It checks the request, then passes the backup local state
 * from the request to setReplicaState on the device's delete operations. The reset state produced
 * there is sent back by a GetBackupResetStateCallback through this handler's complete or fail.
 */
package com.peldavik.data.replication;

import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.OpenFileRef;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetStateRequest;
import com.peldavik.rpc.RpcContext;

import java.util.Map;

public class GetBackupResetStateHandler extends ReplicationOperation {

  public GetBackupResetStateHandler(Map requestParsers) {
    super(requestParsers, replicationOpsInFlight.counter("op=getBackupResetState"));
  }

  protected boolean isValidRequest(STORAGESERVICEREPLICATION.BackupResetStateRequest request, ReusableBuffer buffer) {
    // Besides the common format and replica set checks, the request must name a positive device id
    // and carry a backup local state. The device id is checked here but not used anywhere else in
    // this class.
    return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
        && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && request.getDeviceId() > 0
        && request.hasBackupLocalState();
  }

  @Override
  protected BucketedTimer createTimer() {
    // No latency timer is created for this operation.
    return null;
  }

  @Override
  protected void execute(Message request, ReusableBuffer buffer, RpcContext requestContext, OpenFileRef fileReference,
      StorageDevice storageDevice, BucketedTimer stats, Task calledFromNetworkQueue) {
    doGetBackupResetState((STORAGESERVICEREPLICATION.BackupResetStateRequest) request, buffer, requestContext, fileReference,
        storageDevice, stats, calledFromNetworkQueue);
  }

  @Override
  protected boolean validate(Message request, ReusableBuffer buffer) {
    return isValidRequest((STORAGESERVICEREPLICATION.BackupResetStateRequest) request, buffer);
  }

  protected void doGetBackupResetState(STORAGESERVICEREPLICATION.BackupResetStateRequest request, ReusableBuffer buffer,
      RpcContext requestContext, OpenFileRef fileReference, StorageDevice storageDevice, BucketedTimer stats,
      Task calledFromNetworkQueue) {
    // Unlike the other replication handlers here, this one writes no debug log before calling into
    // the device.
    storageDevice.getDeleteOperations().setReplicaState(fileReference.getFile(), request.getBackupLocalState(),
        new GetBackupResetStateCallback(this, requestContext, fileReference, stats), calledFromNetworkQueue);
  }
}
