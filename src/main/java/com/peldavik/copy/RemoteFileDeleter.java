/*
 * Deletes objects from Azure Blob storage or S3 through the metadata operations deleter and
 * records each deletion as a tracked long-running operation. deleteRemoteFile works from a file
 * stub and a storage location. It picks the operation type from the location type and wraps a
 * CloudDeleteCallback through the task executor. deleteS3Object and deleteAzureBlob take the
 * bucket or container and the key directly, and they send without the executor wrapper.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MRCDATAMODEL.RemoteFileStub;
import com.peldavik.rpc.ErrorResponses;

/**
 * Deletes remote files from cloud storage and removes their file stubs.
 */
public class RemoteFileDeleter {
  private final String volumeUuid;
  private final com.peldavik.metadata.ops.RemoteFileDeleter stubFactory;
  final MetadataRequests metadataClient;
  private final MaintenanceTaskExecutor rpcChannels;
  private final LongRunningOperationTracker storageClient;

  public RemoteFileDeleter(
      MaintenanceTask taskDescriptor,
      com.peldavik.metadata.ops.RemoteFileDeleter stubFactory,
      MetadataRequests metadataClient,
      MaintenanceTaskExecutor rpcChannels) {
    // The task's run id becomes the key for wrapCallback, and the task's own long-running
    // operation tracker is used.
    this(taskDescriptor.getTaskRunId(),
        taskDescriptor.getProgressTracker().getLongRunningOperations(),
        stubFactory, metadataClient, rpcChannels);
  }

  public RemoteFileDeleter(
      String volumeUuid,
      LongRunningOperationTracker storageClient,
      com.peldavik.metadata.ops.RemoteFileDeleter stubFactory,
      MetadataRequests metadataClient,
      MaintenanceTaskExecutor rpcChannels) {
    this.volumeUuid = volumeUuid;
    this.storageClient = storageClient;
    this.stubFactory = stubFactory;
    this.metadataClient = metadataClient;
    this.rpcChannels = rpcChannels;
  }

  public void deleteRemoteFile(ByteString path,
      long volumeSnapshotId,
      MRCDATAMODEL.RemoteFileStub stub,
      GLOBALCONFIGURATION.ExternalStorageLocation location,
      Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    TrackedOperation operation = createDeleteOperation(stub, location, callback);
    // A location that is neither Azure nor S3 yields no operation. With assertions off, the caller
    // gets an internal error and no delete is sent; with assertions on, createDeleteOperation
    // throws AssertionError first.
    if (operation == null) {
      callback.onFailure(ErrorResponses.internalError("MaintenanceCloudClient used for non-cloud file"));
      return;
    }
    // CloudDeleteCallback receives the path, snapshot id and stub along with the tracked operation
    // and the caller's callback.
    Callback cb = rpcChannels.wrapCallback(volumeUuid,
        new CloudDeleteCallback(this, operation, path, volumeSnapshotId, stub, callback));
    operation.markStarted();
    stubFactory.deleteRemoteFile(stub, location, cb);
  }

  private TrackedOperation createDeleteOperation(MRCDATAMODEL.RemoteFileStub stub,
      GLOBALCONFIGURATION.ExternalStorageLocation location, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    TrackedOperation operation = null;
    // The operation name and its "remote:" target follow the location type, using the Azure
    // container URL or the S3 bucket URL; in both cases the stub's file handle names the object.
    switch (location.getLocationType()) {
    case AZURE:
      operation = storageClient.startOperation(
          "AZURE_BLOB_DELETE",
          com.peldavik.metadata.ops.RemoteFileDeleter.getFileHandle(stub),
          "remote:" + location.getAzure().getContainerUrl());
      break;
    case S3:
      operation = storageClient.startOperation(
          "S3_OBJECT_DELETE",
          com.peldavik.metadata.ops.RemoteFileDeleter.getFileHandle(stub),
          "remote:" + location.getS3().getBucketUrl());
      break;
    default:
      // Only Azure and S3 create an operation; any other type leaves it null.
      assert false : location;
    }
    return operation;
  }

  /** Deletes an obsolete file from a S3 bucket. */
  public void deleteS3Object(String bucketUrl, String fileKey, String accessKeyId,
      String secretAccessKey, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    // The tracked operation names the object by its key and bucket URL; the access keys are passed
    // only to sendS3Delete.
    TrackedOperation deleteOperation = storageClient
        .startOperation(
            "S3_OBJECT_DELETE",
            fileKey,
            "remote:" + bucketUrl);
    deleteOperation.markStarted();
    stubFactory.sendS3Delete(
        bucketUrl, fileKey, accessKeyId, secretAccessKey,
        new S3DeleteCallback(this, deleteOperation, callback));
  }

  public void deleteAzureBlob(String containerUrl, String blobKey, String sasKey, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
    // Follows the same pattern as deleteS3Object: the SAS key goes only to sendAzureDelete, and
    // AzureDeleteCallback receives the tracked operation.
    TrackedOperation deleteOperation = storageClient
        .startOperation(
            "AZURE_BLOB_DELETE",
            blobKey,
            "remote:" + containerUrl);
    deleteOperation.markStarted();
    stubFactory.sendAzureDelete(
        containerUrl, blobKey, sasKey, new AzureDeleteCallback(this, deleteOperation, callback));
  }
}
