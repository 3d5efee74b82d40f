/*
 * Hands single-file copies to a CopyScheduler and reports dispatch failures through the caller's
 * callback. Every scheduler call uses the same pair of ids: the volume UUID as copyWorkerId and
 * "copy-files-" plus the task id as copyFilesId. This means cancelCopy and finishCopy address the
 * same work that dispatchCopy scheduled. Each dispatch is recorded as a tracked long-running
 * operation.
 */
package com.peldavik.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.f.volumeprogress.TrackedOperation;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.COPYWORKER.CopyLocation;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.rpc.ChannelFactory;

public class CopyWorkerDispatcher {
  private final AccessContext taskDescriptor;
  private final MetadataRequests metadata;
  private final CopyScheduler metadataClient;
  private final LongRunningOperationTracker storageClient;
  private final String copyWorkerId;
  private final String copyFilesId;

  CopyWorkerDispatcher(AccessContext taskDescriptor,
      MetadataRequests metadata,
      @SuppressWarnings("unused") HttpClient2 client,
      LongRunningOperationTracker storageClient,
      @SuppressWarnings("unused") ClusterContext clusterContext,
      @SuppressWarnings("unused") ChannelFactory channelFactory,
      VolumeBackend volumes,
      CopyScheduler metadataClient) {
    this.metadata = metadata;
    this.copyFilesId = "copy-files-" + taskDescriptor.getTaskId();
    this.taskDescriptor = taskDescriptor;
    this.metadataClient = metadataClient;
    // The volume UUID bytes are decoded as UTF-8 to form the worker id.
    this.copyWorkerId = volumes.getVolumeUuid().toStringUtf8();
    this.storageClient = storageClient;
  }

  @SuppressWarnings("unused")
  public void dispatchCopy(COPYWORKER.CopyLocation src, COPYWORKER.CopyLocation dst, long oldLength, long length,
      MRCDATAMODEL.FileLayout layout, RPC.UserCredentials credentials, Callback callback) {
    // Under assertions oldLength must be positive and length non-negative.
    assert oldLength > 0 : oldLength;
    assert length >= 0 : oldLength;

    // The operation is marked started before scheduling and is handed to CopyJobCompletionCallback
    // together with the caller's callback.
    TrackedOperation operation = storageClient
        .startOperation("COPY_WORKER_DISPATCH_COPY", oldLength, "remote:copy");
    operation.markStarted();

    try {
      metadataClient.scheduleCopy(metadata, taskDescriptor, copyWorkerId, copyFilesId, "", src, dst,
          length, false, layout,
          new CopyJobCompletionCallback(this, operation, callback));
    } catch (ErrorResponseException error) {
      // If scheduling throws synchronously, the tracked operation is finished here before the
      // error is reported, so it does not stay open.
      operation.finish();
      reportDispatchError(error.getErrorResponse(), callback);
    }
  }

  static void reportDispatchError(RPC.RPCHeader.ErrorResponse error, final Callback callback) {
    // Retryable errors become a DispatchFailure carrying the raw error; any other becomes a
    // TaskFailure for COPY_FILE_DATA whose message includes the whole error.
    if (ErrorClassifier.isRetryable(error)) {
      callback.onFailure(new DispatchFailure(
          "Failed to dispatch copy job", error));
    } else {
      callback.onFailure(new TaskFailure(
          TaskOperation.COPY_FILE_DATA,
          error.getErrorType(),
          "Failed to dispatch copy job: " + error));
    }
  }

  public void cancelCopy() throws ErrorResponseException {
    // Scheduler errors propagate to the caller; CopyFilesTask2.cancel logs them.
    metadataClient.onVolumeStopped(this.copyWorkerId, this.copyFilesId);
  }

  public void finishCopy(Callback<Void, ErrorResponse> callback) {
    // A scheduler error is turned into onFailure with its ErrorResponse, so the callback gets
    // onFailure instead of onSuccess.
    try {
      this.metadataClient.onVolumeFailed(this.copyWorkerId, this.copyFilesId);
      callback.onSuccess(null);
    } catch (ErrorResponseException e) {
      callback.onFailure(e.getErrorResponse());
    }
  }
}
