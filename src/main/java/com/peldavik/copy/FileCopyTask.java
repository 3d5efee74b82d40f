/*
 * Drives a copy job whose files land in Peldavik as a chain of asynchronous steps. dispatch builds
 * the copy location and destination, then creates a temporary directory. TmpDirectoryCallback then
 * calls startCopy, which either continues at once or first resolves the destination root through a
 * DirectoryMapper. Each entry is classified and copied by SingleFileCopy or by the copyfiles
 * FileCopyTask, and handleUpdate and handleFailure sort per-file outcomes into counters and error
 * records. At the end, notifySuccess may delete the source tree before committing through
 * CommitCallback, which removes the temporary directory; notifyFailure removes the directory
 * directly.
 */
package com.peldavik.copy;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.CopyType;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.copyfiles.MrcMetadataClient;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.copyfiles.DirectoryMapper;
import com.peldavik.copyfiles.FileAction;
import com.peldavik.copyfiles.SingleFileCopy;
import com.peldavik.copyfiles.TmpDirectory;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.placement.FileTaskState;

/**
 * Handles copying files into Peldavik.
 *
 */
class FileCopyTask extends CopyFilesTask2 {

    /**
     * Also read by CredentialsMetadataCallback to build the JniFileOperations used for deleting
     * source files.
     */
    final MaintenanceJniClient clientFactory;
    private final RemoteFileDeleter locationResolverFactory;
    /**
     * Set by startCopy or setReplicationPolicy. It stays null for cloud-to-Peldavik and recode
     * copies, because startCopy never creates one for them.
     */
    private DirectoryMapper replicationPolicy;
    /**
     * Null until createTmpDirectory runs, which is why the commit and failure paths check for null
     * before deleting it. Its file id is passed to every per-file copy.
     */
    TmpDirectory copyLocation;

    FileCopyTask(
            CursorMaintenanceTask task,
            CopyJobInfo copyJobInfo,
            CopyJobFactory jobFactory,
            JobVolumeContext settings,
            CopyJobFactory2 copyWorker,
            MetadataRequests metadataClient,
            MaintenanceJniClient clientFactory,
            MaintenanceTaskExecutor executor,
            RemoteFileDeleter locationResolverFactory) {
        super(task, jobFactory, settings, copyWorker, metadataClient, executor, copyJobInfo);
        this.clientFactory = clientFactory;
        this.locationResolverFactory = locationResolverFactory;
    }

    /**
     * Sets up source and destination, then creates the temporary directory.
     */
    @Override
    protected void dispatch() {
        fileProcessor = jobFactory.createCopyLocation(jobSettings, fileDetails);
        try {
            // If the destination cannot be set up, the error goes to handleError and the method
            // returns, so no temporary directory is created and copyLocation stays null.
            jobMetrics = jobFactory.createDestination(jobSettings);
        } catch (final ErrorResponseException e) {
            handleError("while setting up destination", e.getErrorResponse());
            return;
        }
        createTmpDirectory();
    }

    private void createTmpDirectory() {
        // Assigned before createDirectory starts, so TmpDirectoryCallback can read the directory
        // name if creation fails.
        copyLocation = new TmpDirectory(taskDescriptor, jobMetrics);

        copyLocation.createDirectory(new TmpDirectoryCallback(this));
    }

    /**
     * Stores the value as the temporary directory's file id, which processFile later reads through
     * copyLocation.getFileId(). This needs createTmpDirectory to have run, because copyLocation is
     * null before that.
     */
    public void setVolumeBytes(long volumeBytes) {
        copyLocation.setFileId(volumeBytes);
    }

    void setReplicationPolicy(DirectoryMapper directoryMapper) {
        this.replicationPolicy = directoryMapper;
    }

    /**
     * Cloud-to-Peldavik and recode copies need no directory mapping and continue at once. Every
     * other type first resolves the destination root.
     */
    final void startCopy() {

        if (jobSettings.getCopyType() == CopyType.CLOUD_TO_PELDAVIK
                || jobSettings.getCopyType() == CopyType.RECODE) {
            finishIfMetricsCollected();
        } else {
            // For every other copy type, a new mapper replaces any earlier one. It is built with
            // this job's id, copy location, destination metrics, ownership setting and destination
            // path.
            this.replicationPolicy = jobFactory.createDirectoryMapper(
                    jobId,
                    fileProcessor,
                    jobMetrics,
                    jobSettings.getChangeOwnership(),
                    jobSettings.getDestination().getPath());
            // Completion goes to DirectoryMappingCallback, which either continues through
            // finishIfMetricsCollected or reports through handleError.
            replicationPolicy.resolveRootDirectory(new DirectoryMappingCallback(this));
        }
    }

    @Override
    protected void processFile(CopyFileInfo entry,
                                      Callback callback) {
        FileAction action;
        try {
            // Classification errors become per-file failures, not task errors. An
            // UnsupportedOperationException becomes an UnsupportedFileError, later recorded as an
            // unknown action. An error response is converted by toException.
            action = jobListener.determineAction(entry);
        } catch (final UnsupportedOperationException e) {
            callback.onFailure(new UnsupportedFileError(e.getMessage()));
            return;
        } catch (final ErrorResponseException e) {
            callback.onFailure(toException(e.getErrorResponse()));
            return;
        }
        // Cloud-to-Peldavik entries use SingleFileCopy. Every other action needs the directory
        // mapper, so it is used only after startCopy has created one.
        if (action == FileAction.CLOUD_TO_PELDAVIK_COPY) {
            new SingleFileCopy(jobId,
                               jobSettings.getDelegationCredentials(),
                               fileProcessor,
                               (MrcMetadataClient) jobMetrics,
                               copyLocation.getFileId(),
                               entry,
                               jobSettings.getCommitAction(),
                               copyWorker,
                               rpcChannels,
                               locationResolverFactory,
                               callback).run();
        } else {
            // Fully qualified, because this class has the same simple name, FileCopyTask.
            new com.peldavik.copyfiles.FileCopyTask(jobId,
                                                   jobSettings.getDelegationCredentials(),
                                                   entry,
                                                   fileProcessor,
                                                   (MrcMetadataClient) jobMetrics,
                                                   replicationPolicy,
                                                   copyLocation.getFileId(),
                                                   action,
                                                   jobSettings.getCreateBehavior(),
                                                   jobSettings.getChangeOwnership(),
                                                   jobSettings.getCommitAction(),
                                                   jobSettings.getCopyOptions(),
                                                   copyWorker,
                                                   rpcChannels,
                                                   callback).run();
        }
    }

    @Override
    protected void handleUpdate(CopyFileInfo entry, TaskUpdate copied) {

        // Unknown update types throw UnsupportedOperationException rather than being ignored.
        final UpdateType opType = copied.getType();
        switch (opType) {
            case NO_ACTION_REQUIRED:
                ((CopyFilesProgressTracker) taskDescriptor.getProgressTracker())
                        .countNoActionFile();
                break;
            case UPDATED_REPLICATION_FACTOR:
                // The cast means an UPDATED_REPLICATION_FACTOR update must carry a FileTaskState
                // as its result.
                taskInfo.recordFileState((FileTaskState) copied.getResult());
                return;
            case FINISHED:
                ((CopyFilesProgressTracker) taskDescriptor.getProgressTracker())
                        .recordSuccessfulCopy(entry);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unknown file copy result type: " + opType);
        }
    }

    @Override
    protected void handleFailure(CopyFileInfo entry, TaskResult result) {

        // The checks run in order, and the first matching type decides how the result is handled.
        // An IgnoredResult is dropped, and a result of no listed type throws below.
        if (result instanceof IgnoredResult) {
            return;
        }

        if (result instanceof CreateFileError) {
            taskInfo.recordCreationError(entry,
                    ((CreateFileError) result).getResponse().getError().getErrorMessage());
            return;
        }

        if (result instanceof SkippedFileResult) {
            taskInfo.incrementFilesSkipped();
            return;
        }

        // DispatchFailure is the only result raised to the task level through handleError; every
        // other type is recorded against the single entry.
        if (result instanceof DispatchFailure) {
            handleError(((DispatchFailure) result).getDetails(),
                    ((DispatchFailure) result).getErrorResponse());
            return;
        }

        if (result instanceof CommitError) {
            taskInfo.recordCommitError(entry,
                    ((CommitError) result).getDetails());
            return;
        }

        if (result instanceof UnsupportedFileError) {
            taskInfo.recordUnknownAction(entry, ((UnsupportedFileError) result).getDetails());
            return;
        }

        if (result instanceof FileCopyError) {
            taskInfo.recordCopyError(entry, ((FileCopyError) result).getDetails());
            return;
        }

        if (result instanceof TimestampsMismatchEvent) {
            // Timestamp mismatches are recorded with null details here, whereas
            // PeldavikToS3CopyTask passes the event's details.
            taskInfo.recordRecentTimeSkip(entry, null);
            return;
        }

        if (result instanceof TaskFailure) {
            final TaskFailure failure = (TaskFailure) result;
            final String message = failure.getDetails();
            // Operations are grouped into replica-set, creation, copy and commit errors. An
            // operation without a case leaves the switch and reaches the exception below.
            switch (failure.getOperation()) {

                case UPDATE_REPLICATION_FACTOR:
                    taskInfo.recordReplicaSetUpdateError(entry, message);
                    return;

                case SYMLINK:
                case CREATE_TMP_FILE:
                    taskInfo.recordCreationError(entry, message);
                    return;

                // CopyJobCompletionCallback produces the COPY_FILE_DATA failures. Its
                // FINISHED_ENOENT case supplies the ENTITY_NOT_FOUND type tested here.
                case COPY_FILE_DATA:
                    if (failure.getErrorResponse().getErrorType()
                            == RPC.ErrorType.ENTITY_NOT_FOUND) {
                        // the source file no longer exists, nothing to report
                        taskInfo.countNoActionFile();
                    } else {
                        taskInfo.recordCopyError(entry, message);
                    }
                    return;

                case COMMIT_FILE_COPY:
                case COMMIT_FILE_RECODE:
                case COMMIT_TMP_FILE:
                case UPDATE_METADATA:
                    taskInfo.recordCommitError(entry, message);
                    return;

            }
            throw new UnsupportedOperationException(
                    "Unknown file copy operation: " + failure.getOperation());
        }

        throw new UnsupportedOperationException(
                "Unknown copy error type: " + result);
    }

    @Override
    protected void notifySuccess(Callback callback) {
        // Only DELETE_SOURCE_FILE takes the longer path; every other commit action commits
        // straight away.
        if (jobSettings.getCommitAction()
                != MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.DELETE_SOURCE_FILE) {
            finishCopy(callback);
            return;
        }
        // delete the source files before finishing
        Callback deleteListener = new DeleteSourceCallback(this, callback);

        // Looks up the source root on the source volume using destinationKey. On success,
        // CredentialsMetadataCallback walks and deletes the tree, and DeleteSourceCallback then
        // commits whether or not the deletion failed. A lookup error is passed straight to
        // callback.onError without committing.
        metadataClient.resolvePath(jobSettings.getSource().getVolumeUuid(),
                destinationKey,
                null,
                new CredentialsMetadataCallback(this, deleteListener, callback));
    }

    void finishCopy(Callback callback) {
        // CommitCallback deletes the temporary directory, if there is one, before the outcome
        // reaches callback.
        CopyJobInfo.finish(new CommitCallback(this, callback));
    }

    @Override
    protected void notifyFailure(Callback callback) {
        // copyLocation is null when dispatch stopped before createTmpDirectory. Cleanup then has
        // nothing to delete and completes at once.
        if (copyLocation != null) {
            copyLocation.deleteDirectory(callback);
        } else {
            callback.onSuccess(null);
        }
    }
}
