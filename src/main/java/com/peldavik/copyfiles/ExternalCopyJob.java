/*
 * Runs the push of one file as a chain of callbacks: startCopy checks the quota and hands a
 * metadata fetch to DynamicMetadataCheckCallback, pushToExternal dispatches the copy to the copy
 * worker with CopyResultCallback2 for its result, finishCopy records the stub through
 * ExternalPushCallback, and deleteExternalFile removes a pushed object. The push target, the
 * stub's file handle and the deletion all take their object name from getObjectKey, so all three
 * refer to the same object. Results and failures of the job go to the one callback.
 */
package com.peldavik.copyfiles;

import com.google.protobuf.ByteString;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.CopyLocation;
import com.peldavik.common.copy.LocationType;
import com.peldavik.copy.CopyWorkerDispatcher;
import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.RemoteFileDeleter;
import com.peldavik.copy.TaskUpdate;
import com.peldavik.copy.UpdateType;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.util.ByteStrings;

/**
 * Pushes one Peldavik file to an S3 bucket or Azure container. With COPY_TO_EXTERNAL_LOCATION the
 * file then gets a stub naming the pushed object; with MOVE_TO_EXTERNAL_LOCATION its local data is
 * deleted as well.
 */
public class ExternalCopyJob {
    final String jobId;
    final CopyJobInfo job;
    final PeldavikCopyLocation stubService;
    CopyFileInfo fileInfo;
    final COPYWORKER.CopyLocationPeldavik.Builder locationBuilder;
    final CopyWorkerDispatcher copyWorker;
    final MetadataRequests metadataClient;
    final MaintenanceTaskExecutor executor;
    final RemoteFileDeleter remoteDeleter;
    final OutOfQuotaChecker quotaChecker;
    final Callback callback;

    public ExternalCopyJob(String jobId, CopyJobInfo job, PeldavikCopyLocation stubService,
            CopyFileInfo fileInfo, COPYWORKER.CopyLocationPeldavik.Builder locationBuilder,
            CopyWorkerDispatcher copyWorker, MetadataRequests metadataClient, MaintenanceTaskExecutor executor,
            RemoteFileDeleter remoteDeleter, OutOfQuotaChecker quotaChecker, Callback callback) {
        this.jobId = jobId;
        this.job = job;
        this.stubService = stubService;
        this.fileInfo = fileInfo;
        this.locationBuilder = locationBuilder;
        this.copyWorker = copyWorker;
        this.metadataClient = metadataClient;
        this.executor = executor;
        this.remoteDeleter = remoteDeleter;
        this.quotaChecker = quotaChecker;
        this.callback = callback;
    }

    /**
     * Checks the file has no stub yet (then nothing is to be done) before pushing it. A target
     * external location over its quota fails the file.
     */
    public void startCopy() {
        // The quota is only checked when the destination names an external storage location; a
        // true result from checkExternalStorage fails the file before any metadata is fetched.
        ByteString locationId = job.getDestination().getExternalStorageLocationUuid();
        if (!ByteStrings.isNullOrEmpty(locationId) && quotaChecker.checkExternalStorage(locationId)) {
            callback.onFailure(new FileCopyError("External storage location " + locationId.toStringUtf8()
                    + " is out of quota."));
            return;
        }
        stubService.fetchMetadata(fileInfo, new DynamicMetadataCheckCallback(this));
    }

    final void pushToExternal() {
        // A null wrapper returns without dispatching and without calling the job's callback.
        Callback copyCallback = executor.wrapCallback(jobId, new CopyResultCallback2(this));
        if (copyCallback == null) {
            return;
        }
        // The shared location builder is cloned, so setting this file's id does not change it for
        // other jobs.
        COPYWORKER.CopyLocation source = COPYWORKER.CopyLocation.newBuilder()
                .setLocationPeldavik(locationBuilder.clone().setFileId(fileInfo.getFileId()))
                .build();
        // Size and layout of the source file go along with the dispatch, with the job's delegation
        // credentials.
        copyWorker.dispatchCopy(source, getExternalLocation(), fileInfo.getFileId(), fileInfo.size(),
                fileInfo.getFileLayout(), job.getDelegationCredentials(), copyCallback);
    }

    /** Records the pushed object as the file's stub, as the commit action asks. */
    final void finishCopy(CopyFileInfo file) {
        CommitAction action = job.getCommitAction();
        // Any other commit action ends the file as FINISHED without writing a stub.
        if (action != CommitAction.COPY_TO_EXTERNAL_LOCATION && action != CommitAction.MOVE_TO_EXTERNAL_LOCATION) {
            callback.onSuccess(new TaskUpdate(UpdateType.FINISHED));
            return;
        }
        MRCDATAMODEL.RemoteFileStub stub = MRCDATAMODEL.RemoteFileStub.newBuilder()
                .setVolumeConnectionId(job.getDestination().getVolumeConnectionId())
                .setExternalFileHandle(getObjectKey())
                .setExternalFileSize(file.size())
                .build();
        // The boolean is true only for MOVE_TO_EXTERNAL_LOCATION, the action that also removes the
        // file's local data.
        metadataClient.updateFileStub(job.getSource().getVolumeUuid(), file, stub,
                action == CommitAction.MOVE_TO_EXTERNAL_LOCATION, new ExternalPushCallback(this, file));
    }

    /** Removes the pushed object again; a failure is only logged. */
    final void deleteExternalFile() {
        CopyLocation destination = job.getDestination();
        Callback<Void, ErrorResponse> logFailure = new ExternalDeleteCallback(this);
        // Azure destinations use the URL and access key; every other location type is treated as
        // S3.
        if (destination.getLocationType() == LocationType.AZURE) {
            remoteDeleter.deleteAzureBlob(destination.getAzureUrl(), getObjectKey(), destination.getAzureAccessKey(),
                    logFailure);
        } else {
            remoteDeleter.deleteS3Object(destination.getBucketUrl(), getObjectKey(), destination.getAccessKeyId(),
                    destination.getAccessKeySecret(), logFailure);
        }
    }

    private COPYWORKER.CopyLocation getExternalLocation() {
        CopyLocation destination = job.getDestination();
        COPYWORKER.CopyLocation.Builder builder = COPYWORKER.CopyLocation.newBuilder();
        // The external location id is only set when the destination has a non-empty one.
        if (!ByteStrings.isNullOrEmpty(destination.getExternalStorageLocationUuid())) {
            builder.setExternalCloudLocationIdBytes(destination.getExternalStorageLocationUuid());
        }
        if (destination.getLocationType() == LocationType.AZURE) {
            builder.setLocationAzureContainer(COPYWORKER.CopyLocationAzureContainer.newBuilder()
                    .setUrl(destination.getAzureUrl())
                    .setAccessKey(destination.getAzureAccessKey())
                    .setBlobName(getObjectKey()));
        } else {
            builder.setLocationS3Bucket(COPYWORKER.CopyLocationS3Bucket.newBuilder()
                    .setUrl(destination.getBucketUrl())
                    .setAccessKeyId(destination.getAccessKeyId())
                    .setAccessKeySecret(destination.getAccessKeySecret())
                    .setObjectName(getObjectKey()));
        }
        return builder.build();
    }

    /**
     * The object name: the file's path below the job's source directory, after the S3 prefix if
     * there is one.
     */
    private String getObjectKey() {
        String path = fileInfo.getObjectName().toStringUtf8();
        String root = job.getSource().getPath().toStringUtf8();
        // For example root "/data" and path "/data/a/b.txt" give "/a/b.txt" here and "a/b.txt"
        // after the slashes are stripped; a path outside the root is kept whole.
        if (path.startsWith(root)) {
            path = path.substring(root.length());
        }
        // Leading slashes are removed so the key does not start with an empty path segment.
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Only S3 destinations apply a prefix; prefix "backup" or "backup/" both turn "a/b.txt"
        // into "backup/a/b.txt".
        String prefix = job.getDestination().getLocationType() == LocationType.S3
                ? job.getDestination().getPrefix() : null;
        if (prefix == null || prefix.isEmpty()) {
            return path;
        }
        return prefix.endsWith("/") ? prefix + path : prefix + "/" + path;
    }

    /** Logs a failed removal of a pushed object. */
    static class ExternalDeleteCallback extends Callback<Void, ErrorResponse> {
        final ExternalCopyJob job;

        ExternalDeleteCallback(ExternalCopyJob job) {
            this.job = job;
        }

        /**
         * A successful delete needs no further step.
         */
        @Override
        public void handle(Void result) {
        }

        @Override
        public void onError(ErrorResponse error) {
            // The failure is only logged: the job's callback is not called, so the file's result
            // stays as it was.
            Logging.logMessage(Logging.LEVEL_WARN, job, "could not delete pushed copy of %s: %s", job.fileInfo,
                    error.getErrorMessage());
        }
    }
}
