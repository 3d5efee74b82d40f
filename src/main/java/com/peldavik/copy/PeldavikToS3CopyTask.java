/*
 * Drives a copy job from a Peldavik volume to an external location such as an S3 bucket. The
 * constructor fills one location builder with the source volume and the registry addresses.
 * dispatch checks the commit action and create behavior; only when both are valid does it build
 * the copy location and continue through finishIfMetricsCollected. Each entry is then copied by a
 * new ExternalCopyJob that is handed the same builder. Success commits through CopyJobInfo.finish,
 * with no temporary directory and no source deletion.
 */
package com.peldavik.copy;

import com.peldavik.proto.COPYWORKER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.copyfiles.ExternalCopyJob;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.proto.COPYWORKER.CopyLocationPeldavik;
import com.peldavik.proto.COPYWORKER.CopyLocationPeldavik.Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.ByteStrings;

/**
 * Handles copying files to external locations.
 *
 */
class PeldavikToS3CopyTask extends CopyFilesTask2 {
    /**
     * Created once per task and handed to every ExternalCopyJob this task starts.
     */
    private final COPYWORKER.CopyLocationPeldavik.Builder locationBuilder;
    private final RemoteFileDeleter dispatchPolicy;
    private final OutOfQuotaChecker bucketResolver;

    PeldavikToS3CopyTask(
            CursorMaintenanceTask job,
            CopyJobFactory jobFactory,
            JobVolumeContext settings,
            CopyJobFactory2 copyWorker,
            MetadataRequests metadataClient,
            MaintenanceTaskExecutor executor,
            RemoteFileDeleter dispatchPolicy,
            OutOfQuotaChecker bucketResolver, CopyJobInfo copyJobInfo) {
        super(job, jobFactory, settings, copyWorker, metadataClient, executor, copyJobInfo);
        this.dispatchPolicy = dispatchPolicy;
        this.bucketResolver = bucketResolver;
        this.locationBuilder =
                COPYWORKER.CopyLocationPeldavik.newBuilder().setVolumeBytes(copyJobInfo.getSource().getVolumeUuid());

        // Registry addresses are read once here, so every file of this task is given the same
        // registry list.
        for (String registryAddress : copyWorker.getRegistryAddresses()) {
            locationBuilder.addRegistry(registryAddress);
        }
    }

    /**
     * Validates the commit settings for an S3 target and starts processing.
     */
    @Override
    protected void dispatch() {
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction action = jobSettings.getCommitAction();
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior behavior =
                jobSettings.getCreateBehavior();

        // The rules are: NONE requires OVERWRITE_EXISTING_FILE; COPY_TO_EXTERNAL_LOCATION and
        // MOVE_TO_EXTERNAL_LOCATION require a non-empty external storage location UUID; any other
        // action is rejected. Each rejection calls handleError with INVALID_ARGUMENTS and returns
        // before the copy location is built or finishIfMetricsCollected runs.
        if (action == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.NONE) {
            if (behavior
                    != MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior.OVERWRITE_EXISTING_FILE) {
                handleError("preCopy", ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                            "Requires destination_file_settings: {create_behavior: "
                            + "OVERWRITE_EXISTING_FILE} while copying to S3 bucket. "
                            + "Other destination create behaviors are not supported."));
                return;
            }
        } else if (action == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.COPY_TO_EXTERNAL_LOCATION
                || action == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.MOVE_TO_EXTERNAL_LOCATION) {

            if (ByteStrings.isNullOrEmpty(jobSettings.getDestination().getExternalStorageLocationUuid())) {
                handleError("preCopy", ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                            "Stubs can only be created for external storage location target"));
                return;
            }
            // A non-zero volume connection id is expected for these actions, but it is checked
            // only when assertions are enabled.
            assert (jobSettings.getDestination().getVolumeConnectionId() != 0);
        } else {
            handleError("preCopy",
                    ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Unsupported commit action for Peldavik to S3 copy: "
                            + jobSettings.getCommitAction()));
            return;
        }

        this.fileProcessor = jobFactory.createCopyLocation(jobSettings, fileDetails);
        finishIfMetricsCollected();
    }

    @Override
    protected void processFile(CopyFileInfo entry, Callback callback) {

        // Each entry gets its own ExternalCopyJob, and the callback receives that job's outcome.
        new ExternalCopyJob(jobId,
                            jobSettings,
                            fileProcessor,
                            entry,
                            locationBuilder,
                            copyWorker,
                            metadataClient,
                            rpcChannels,
                            dispatchPolicy,
                            bucketResolver,
                            callback)
                .startCopy();
    }


    /**
     * Sorts a per-file result into a task-level error or a per-file report. Only DispatchFailure aborts
     * the whole task.
     */
    @Override
    protected void handleFailure(CopyFileInfo entry, TaskResult result) {

        if (result instanceof DispatchFailure) {
            handleError(((DispatchFailure) result).getDetails(),
                    ((DispatchFailure) result).getErrorResponse());
        } else if (result instanceof FileCopyError) {
            taskInfo.recordCopyError(entry, ((FileCopyError) result).getDetails());
        } else if (result instanceof TaskFailure) {
            // FileCopyTask counts such a file as needing no action; here a missing file is neither
            // counted nor recorded.
            if (((TaskFailure) result).getErrorResponse().getErrorType()
                    == RPC.ErrorType.ENTITY_NOT_FOUND) {
                // file was probably unlinked, do nothing
                return;
            }
            taskInfo.recordCopyError(entry, ((TaskFailure) result).getDetails());
        } else if (result instanceof TimestampsMismatchEvent) {
            taskInfo.recordRecentTimeSkip(entry, ((TimestampsMismatchEvent) result).details);
        } else {
            // Any other result type is recorded as a copy error with a fixed message instead of
            // throwing.
            taskInfo.recordCopyError(entry, "Unspecific error");
        }
    }

    @Override
    protected void handleUpdate(CopyFileInfo entry, TaskUpdate copied) {
        // Every update counts as a successful copy whatever its type; FileCopyTask instead tells
        // no-action and replication updates apart.
        CopyFilesProgressTracker progressTracker =
                (CopyFilesProgressTracker) taskDescriptor.getProgressTracker();
        progressTracker.recordSuccessfulCopy(entry);
    }

    @Override
    protected void notifySuccess(Callback callback) {
        // Commits directly, since this task creates no temporary directory.
        CopyJobInfo.finish(callback);
    }
}
