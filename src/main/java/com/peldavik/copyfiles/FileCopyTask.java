/*
 * Drives one file or symlink through an asynchronous copy, recode or replication-factor change.
 * run fetches the source metadata, and startTask then either maps the destination directory (copy)
 * or goes straight to route. route sends truncated entries to updateSymlink and the rest to
 * processLocal, which creates a temporary file. copyData fills that file through the copy worker
 * dispatcher, commit finishes it by action type, and handleOperation hands a temporary file to
 * metadata.commitCopy before a failure is passed on. Each step's callback is a separate class
 * holding this task, and most steps first pass it through lockManager.wrapCallback, stopping when
 * that returns null.
 */
package com.peldavik.copyfiles;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.constants.TimeConstant;
import com.peldavik.copy.CopyWorkerDispatcher;
import com.peldavik.copy.FileCopyError;
import com.peldavik.copy.IgnoredResult;
import com.peldavik.copy.TaskFailure;
import com.peldavik.copy.TaskOperation;
import com.peldavik.copy.TaskResult;
import com.peldavik.copy.TimestampsMismatchEvent;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.metadata.FileType;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.UserCredentials;

import java.util.concurrent.TimeUnit;

/**
 * Copies or recodes a single file or symlink.
 *
 * A file is written to a temporary file, its data is copied and the temporary file is committed.
 * A symlink is created directly on the destination.
 *
 * In case a stage fails after the temporary file has been created, the failure is reported to the callback
 * once the temporary file has been handled.
 *
 */

public class FileCopyTask {

    /**
     * Recodes, and copies that delete the source, are refused when the source's inode change or
     * access time lies within this window; see processLocal.
     */
    public static final TimeConstant RECENT_TIME_THRESHOLD = new TimeConstant("maintenance.copyFilesTask.recentTimeThreshold", 10L, TimeUnit.MINUTES);

    static final Counter FILES_DELETED_DURING_COPY = new Counter("/copyfilestask/files_deleted_during_copy_task",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Counter for number of files that where deleted while processed by CopyFilesTask");
    static final Counter FILES_SKIPPED_TARGET_NEWER = new Counter("/copyfilestask/files_skipped_because_target_newer",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Counter for number of files that would have been overwritten, but were skipped as the target file was newer");

    final RPC.UserCredentials credentials;

    final String sourcePath;
    final FileInfo file;

    final PeldavikCopyLocation sourceClient;
    final MrcMetadataClient metadata;

    final DirectoryMapper directoryMapper;
    final long parentId;

    final FileAction action;
    final MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior createBehavior;

    final MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction commitAction;

    final boolean replaceExisting;
    final boolean preserve;

    final CopyWorkerDispatcher replicator;
    final MaintenanceTaskExecutor lockManager;

    final Callback callback;


    public FileCopyTask(String sourcePath, RPC.UserCredentials credentials, FileInfo file, PeldavikCopyLocation sourceClient, MrcMetadataClient metadata, DirectoryMapper directoryMapper,
                        long parentId, FileAction action, MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior createBehavior, boolean preserve, MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction commitAction, boolean replaceExisting,
                        CopyWorkerDispatcher replicator, MaintenanceTaskExecutor lockManager, Callback callback)
    {
        // Directories never belong here, and a COPY needs a createBehavior; both rules are checked
        // only when assertions are enabled.
        assert file.getStorageInfo() != FileType.DIRECTORY: "Expected file/symlink, but got directory: " + file;
        assert action.getAction() != FileActionType.COPY || createBehavior != null : "Missing createBehavior for copy.";

        this.sourcePath = sourcePath;
        this.credentials = credentials;
        this.file = file;

        this.sourceClient = sourceClient;
        this.metadata = metadata;

        // Only NONE, RECODE and UPDATE_REPLICATION_FACTOR actions may come without a directory
        // mapper; startTask and processLocal use a null mapper to choose the non-copy path.
        assert (action.getAction() == FileActionType.NONE || action.getAction() == FileActionType.RECODE || action.getAction() == FileActionType.UPDATE_REPLICATION_FACTOR ) && directoryMapper == null ||
               directoryMapper != null: "Directory mapper can be null only for recode tasks (file action: " + action.getAction() + ")";
        this.directoryMapper = directoryMapper;

        this.parentId = parentId;

        this.action = action;
        this.createBehavior = createBehavior;
        this.preserve = preserve;

        this.commitAction = commitAction;
        this.replaceExisting = replaceExisting;

        this.replicator = replicator;
        this.lockManager = lockManager;

        this.callback = callback;
    }

    /**
     * Starts the copy operation.
     */
    public void run() {
        sourceClient.fetchMetadata(file, new ListingAdapter(this));
    }

    /**
     * setReplicationFactor may throw ErrorResponseException before any callback runs; that case is
     * reported here as an UPDATE_REPLICATION_FACTOR failure, while later results go to
     * UpdateReplicationCallback.
     */
    void replicate(FileAction action) {
        try {
            sourceClient.setReplicationFactor(file, action.getReplicationFactor(), new UpdateReplicationCallback(this));
        } catch (ErrorResponseException ex) {
            callback.onFailure(new TaskFailure(TaskOperation.UPDATE_REPLICATION_FACTOR, ex.getErrorType(), ex.getMessage()));
        }
    }

    /**
     * Maps the destination directory for copies, otherwise routes the file directly.
     */
    final void startTask() {
        if (directoryMapper == null) {
            //Recode directory mapper will be always null.
            assert action.getAction() == FileActionType.RECODE || action.getAction() == FileActionType.UPDATE_REPLICATION_FACTOR : "Directory mapper can only be null for recode";
            route();
        } else {
            assert action.getAction() == FileActionType.COPY;
            Callback dirMapperCallback = new FileSetupListener(this);
            // When wrapCallback returns null the task stops here, and neither the mapper nor the
            // task callback is called.
            dirMapperCallback = lockManager.wrapCallback(sourcePath, dirMapperCallback);
            if (dirMapperCallback == null) {
                return;
            }

            directoryMapper.mapDirectoryEntry(file, dirMapperCallback);
        }
    }

    /**
     * Will either call update symlink or process as file depending on whether file is truncated.
     *
     */
    final void route() {
        // Truncated entries go to updateSymlink and get no temporary file.
        if (file.isTruncated()) {
            updateSymlink();
        } else {
            processLocal();
        }
    }

    /**
     * Creates the temporary file. Recodes and copies that delete the source are rejected if the source was
     * changed or accessed recently.
     */
    private void processLocal() {
        assert  action.getAction() == FileActionType.RECODE || action.getAction() == FileActionType.COPY : "Unexpected file action type: " + action.getAction();
        if (action.getAction() == FileActionType.RECODE ||
                (action.getAction() == FileActionType.COPY && commitAction == MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.DELETE_SOURCE_FILE)) {
            // Ages are whole seconds since the last inode change and the last access. With the
            // default ten-minute threshold (600 s), a file whose ctime is 300 s old fails with
            // TimestampsMismatchEvent, while one whose ctime and atime are both 900 s old
            // proceeds.
            long timeNowSec = Clock.currentTimeSeconds();
            long inodeChangeAge = timeNowSec - file.getFileStatus().getCtimeS();
            long accessAge = timeNowSec - file.getFileStatus().getAtimeS();
            if (inodeChangeAge < RECENT_TIME_THRESHOLD.getInS() || accessAge < RECENT_TIME_THRESHOLD.getInS()) {
                callback.onFailure(new TimestampsMismatchEvent(null));
                return;
            }
        }

        Callback copyCallback = new TempFileCreatedCallback(this);
        copyCallback = this.lockManager.wrapCallback(this.sourcePath, copyCallback);
        if (copyCallback == null) {
            return;
        }

        // Without a mapper the temporary entry is created in parentId right away; with one, the
        // destination entry is mapped first and DestinationMappedCallback carries the wrapped copy
        // callback on.
        if (directoryMapper == null) {
            //Recode directory mapper will be always null.
            assert action.getAction() == FileActionType.RECODE || action.getAction() == FileActionType.UPDATE_REPLICATION_FACTOR: "Directory mapper can be null only for recode";
            metadata.copyFileEntry(file.getParentId(), this.parentId, this.file, false, true, false, copyCallback);
        } else {
            assert action.getAction() == FileActionType.COPY;
            directoryMapper.mapEntry(file, new DestinationMappedCallback(this, copyCallback));
        }
    }

    /**
     * Creates the symlink on the destination volume with the target of the source symlink.
     */
    private void updateSymlink() {
        SymlinkCallback metadataCallback = new SymlinkCallback(this);
        // The destination path joins the destination volume name with the source object name, and
        // the source volume name is passed along with the symlink target.
        metadata.createFileOnDestination(file.getFileId(),
                                         PathConstants.join(new ByteString[]{metadata.getVolumeBytes(), file.getObjectName()}),
                                         file.getFileStatus().getSymlinkTarget(), sourceClient.getVolumeBytes(), metadataCallback);
    }

    /**
     * Copies the file data into the temporary file.
     */
    void copyData(FileEntryInfo tmpFile) {
        Callback copyCallback = new CopyResultCallback(this, tmpFile);
        copyCallback = lockManager.wrapCallback(sourcePath, copyCallback);
        if (copyCallback == null) {
            return;
        }

        // Data is copied from the source file's copy location into the temporary file's location,
        // using the source file id, size and layout; CopyResultCallback receives the result
        // together with tmpFile.
        replicator.dispatchCopy(sourceClient.getCopyLocation(file),
                metadata.getCopyLocation(tmpFile),
                file.getFileId(),
                file.size(),
                file.getFileLayout(),
                credentials,
                copyCallback );
    }

    /**
     * Handles failure correctly depending on the operation type.
     */
    final void handleOperation(FileEntryInfo temporaryFile, TaskFailure taskFailure) {
        // Failures raised before a temporary file exists are reported directly. Every later stage
        // first passes the temporary file to commitCopy, and the original failure travels on
        // inside PropagateFailureCallback.
        switch (taskFailure.getOperation()) {
            case CREATE_TMP_FILE:
            case SYMLINK:
            case UPDATE_REPLICATION_FACTOR:
                // With assertions disabled these cases still report the failure to the task
                // callback.
                assert false : "These operations should never create a temp file and should not reach here";
                callback.onFailure(taskFailure);
                return;
            case COPY_FILE_DATA:
            case UPDATE_METADATA:
            case COMMIT_TMP_FILE:
            case COMMIT_FILE_RECODE:
            case COMMIT_FILE_COPY:
                Callback deleteTempCallback =
                        new PropagateFailureCallback(this, taskFailure);
                metadata.commitCopy(temporaryFile, deleteTempCallback);
                break;
            default:
                // Any operation not listed throws, so new TaskOperation values must be added here.
                throw new UnsupportedOperationException("Unknown copy operation: " + taskFailure.getOperation());
        }
    }


    /**
     * Only RECODE and COPY have a temporary file to commit; any other action throws
     * UnsupportedOperationException.
     */
    final void commit(FileEntryInfo tmpFile) {
        switch (action.getAction()) {
            case RECODE:
                commitRecode(tmpFile);
                break;
            case COPY:
                commitCopy(tmpFile);
                break;
            default:
                throw new UnsupportedOperationException("Unexpected file action to commit: " + action);
        }
    }

    private void commitRecode(FileEntryInfo tmpFile) {
        // A recode commits the temporary file onto the source file through copyFile, and only
        // commit action NONE is accepted; any other throws before metadata is touched.
        if (commitAction != MAINTENANCEDATAMODEL.CopyFilesSettings.Job.CommitAction.NONE) {
            throw new UnsupportedOperationException("Unsupported commit action for Peldavik to Peldavik copy: " + commitAction);
        }

        metadata.copyFile(tmpFile, file, false, new CommitRecodeCallback(this, tmpFile));
    }

    private void commitCopy(FileEntryInfo tmpFile) {
        Callback copyCallback = new CommitCallback(this, tmpFile);
        copyCallback = this.lockManager.wrapCallback(this.sourcePath, copyCallback);
        if (copyCallback == null) {
            return;
        }
        // directoryMapper is non-null here because commit reaches this path only for COPY. The
        // destination entry is mapped so CommitDestinationCallback can commit tmpFile there, and
        // the wrapped CommitCallback handles the outcome.
        this.directoryMapper.mapEntry(this.file, new CommitDestinationCallback(this, tmpFile, copyCallback));
    }

    final void updateMetadata() {
        // Fetches the source entry by file id through copyFileById; RetryMetadataCallback receives
        // the result unless the lock wrapper returns null.
        Callback copyCallback = new RetryMetadataCallback(this);
        copyCallback = lockManager.wrapCallback(this.sourcePath, copyCallback);
        if (copyCallback == null) {
            return;
        }
        this.sourceClient.copyFileById(this.file.getFileId(), copyCallback);
    }

    /**
     * A source deleted during the task becomes an IgnoredResult rather than an error; any other
     * SourceError is expected to be a SourceAccessError and becomes a FileCopyError with its
     * message.
     */
    static TaskResult toErrorResponse(SourceError ex) {
        if (ex instanceof SourceDeletedError) {
            return new IgnoredResult();
        }
        assert(ex instanceof SourceAccessError) : "Unexpected error type.";
        return new FileCopyError(((SourceAccessError) ex).getMessage());
    }
}
