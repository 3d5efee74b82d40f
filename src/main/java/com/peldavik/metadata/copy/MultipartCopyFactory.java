package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.constants.LongConstant;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;

// Creates a task to handle a multipart upload for either from peldavik to s3/azure or from s3/azure
// to peldavik. Peldavik to peldavik copies of files with multiple segments are handled by
// FileCopyJob.
public class MultipartCopyFactory {

  public static final LongConstant S3_CHUNK_SIZE =
      new LongConstant("copyworker.s3.chunkSizeForMultiPartUpload",
          512L * 1024L * 1024L); // 512 MiB

  public static final LongConstant S3_MULTIPART_THRESHOLD =
      new LongConstant("copyworker.s3.useMultiPartUploadForFilesLargerThan",
          512L * 1024L * 1024L);

  public static final LongConstant AZURE_CHUNK_SIZE =
      new LongConstant("copyworker.azure.chunkSizeForMultiPartUpload",
          512L * 1024L * 1024L); // 512 MiB

  public static final LongConstant AZURE_MULTIPART_THRESHOLD =
      new LongConstant("copyworker.azure.useMultiPartUploadForFilesLargerThan",
          256L * 1024L * 1024L);

  private final HttpClient2 settings;
  private final RetryDispatcher rpcClient;

  public MultipartCopyFactory(HttpClient2 settings, RetryDispatcher rpcClient) {
    this.settings = settings;
    this.rpcClient = rpcClient;
  }

  /**
   * Create a task that can distribute work for an upload to different copyworkers.
   *
   * @param metadataClient Required for copies from or to S3/Azure.
   * @param uploadKey      must consist of {@code sourcePath;destinationKey}
   * @param callback       get notified when the copy finishes or fails
   * @return A task which can execute each part or cancel the upload as a whole, or null if no
   *     multipart copy is needed.
   */
  CopyTask createCopyTask(
      MetadataRequests metadataClient,
      String uploadKey,
      AccessContext ownerInfo,
      String destinationPath,
      COPYWORKER.CopyLocation sourceLocation,
      COPYWORKER.CopyLocation destinationLocation,
      long totalSize, CopyStatusStore config,
      CopyScheduler tracker, MRCDATAMODEL.FileLayout sourceLayout,
      Callback callback) {
    // Unknown sizes (-1) must not reach this factory, although the tasks themselves accept them.
    assert totalSize >= 0 : uploadKey;
    // Destination checks come first, so a copy between two object stores picks the destination's
    // multipart type and chunk size.
    if (destinationLocation.hasLocationS3Bucket()
        && totalSize > S3_MULTIPART_THRESHOLD.get()) {
      assert (metadataClient != null);
      return new S3MultipartCopy(rpcClient, metadataClient,
          settings, ownerInfo, uploadKey,
          destinationPath, sourceLocation, destinationLocation,
          S3_CHUNK_SIZE.get(), totalSize,
          config, tracker, callback);
    } else if (destinationLocation.hasLocationAzureContainer()
        && totalSize > AZURE_MULTIPART_THRESHOLD.get()) {
      assert (metadataClient != null);
      return new AzureBlockUpload(rpcClient, metadataClient,
          settings, ownerInfo, uploadKey,
          destinationPath, sourceLocation,
          destinationLocation,
          AZURE_CHUNK_SIZE.get(), totalSize,
          config, tracker, callback);
    } else if ((sourceLocation.hasLocationS3Bucket()
        && totalSize > S3_MULTIPART_THRESHOLD.get())
        || (sourceLocation.hasLocationAzureContainer()
        && totalSize > AZURE_MULTIPART_THRESHOLD.get())) {
      assert (metadataClient != null);
      // Reads from an object store use that store's chunk size; only S3 and Azure sources reach
      // this branch.
      long part_size =
          sourceLocation.hasLocationS3Bucket() ? S3_CHUNK_SIZE.get() : AZURE_CHUNK_SIZE
              .get();
      return new MultipartCopy(rpcClient, metadataClient,
          ownerInfo, uploadKey, destinationPath,
          sourceLocation,
          destinationLocation, part_size,
          totalSize,
          config, tracker, callback);
    } else if (sourceLayout != null && sourceLayout.getSegmentCount() > 1
        && sourceLocation.hasLocationPeldavik() && destinationLocation.hasLocationPeldavik()) {
      return new FileCopyJob(ownerInfo, uploadKey, destinationPath, sourceLocation,
          destinationLocation, sourceLayout, tracker, callback);
    } else {
      // Null tells the caller that a plain single copy is enough.
      return null;
    }
  }
}
