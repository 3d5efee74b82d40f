/*
 * Multipart copy that creates each part as a plain CopyworkerJob over one byte range.
 * MultipartCopyFactory chooses it when the source is S3 or Azure and the file exceeds that store's
 * threshold, provided the destination did not already select an S3 or Azure upload task.
 */
package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.RPC;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class MultipartCopy extends AbstractMultipartCopy {

  MultipartCopy(RetryDispatcher rpcClient,
      MetadataRequests metadataClient,
      AccessContext ownerInfo, String uploadKey,
      String destinationPath,
      COPYWORKER.CopyLocation source,
      COPYWORKER.CopyLocation destination,
      long chunkSize, long totalSize, CopyStatusStore config,
      CopyScheduler scheduler, Callback callback) {
    super(rpcClient, metadataClient, ownerInfo, uploadKey, destinationPath, source, destination,
        chunkSize, totalSize, config, scheduler, callback);
  }

  @Override
  protected CopyworkerJob createPart(int partIndex, long offset, long partSize, boolean isLastPart,
      Callback completionListener) {
    // Each job is named from the uploadKey and its part index, and reports to the shared part
    // listener.
    return new CopyworkerJob(partName(partIndex),
        destinationPath, ownerInfo,
        source, destination, completionListener,
        offset, partSize, false, isLastPart);
  }

  @Override
  protected void onPartError(RPC.RPCHeader.ErrorResponse errorResponse) {

  }
}
