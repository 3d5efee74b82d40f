/*
 * Runs a copy or move task over many files as a chain of asynchronous calls. start hands the job
 * settings to CopyJobFactory.checkAndRun, refreshTaskState looks up the source volume, and
 * loadDestination resolves the normalized source path; each step passes this task to a callback
 * object. startCopy builds a FileLister over the resolved inode, resuming from the task cursor,
 * then calls the subclass's dispatch. Per-file copies go through processFile with a callback
 * wrapped by the task executor, and results arrive in onCopyResult, which advances the lister
 * cursor and decrements pendingCount until it reaches zero and the task finishes. handleError ends
 * the task by abandoning it on retryable errors and failing it otherwise.
 */
package com.peldavik.copy;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.PathConstants;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.copyfiles.CopyOperations;
import com.peldavik.copyfiles.FileInfo;
import com.peldavik.copyfiles.FileLister;
import com.peldavik.copyfiles.PeldavikCopyLocation;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.PosixPermissionGuard;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.statusserver.StatusProvider;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Copies multiple files between Peldavik or S3/Azure cloud locations.
 */
public abstract class CopyFilesTask2 implements CopyTask
{
    protected final CursorMaintenanceTask taskDescriptor;
    protected final String jobId;
    protected final String taskId;
    protected final int taskPriority;

    protected final CopyWorkerDispatcher copyWorker;
    protected final MaintenanceTaskExecutor rpcChannels;
    protected final CopyJobInfo jobSettings;
    protected final CopyJobFactory jobFactory;

    protected final CopyFilesProgressTracker taskInfo;

    protected final JobVolumeContext jobListener;

    protected final MetadataRequests metadataClient;

    protected final LocalStorageTarget fileDetails;

    /* Counts running sub operations; the task finishes when it drops to zero. */
    final AtomicInteger pendingCount;
    /**
     * A sorted concurrent set created without a comparator, so every element added must be
     * Comparable with the others or the add throws ClassCastException.
     */
    final Set pendingRequests;

    protected PeldavikCopyLocation fileProcessor;
    protected CopyOperations jobMetrics;

    final ByteString destinationKey;

    protected FileLister copyWorkerTask;

    TaskCallback listener;

    CopyFilesTask2(CursorMaintenanceTask taskDescriptor, CopyJobFactory jobFactory,
        JobVolumeContext jobListener, CopyJobFactory2 copyJobAllocator, MetadataRequests metadataClient,
        MaintenanceTaskExecutor rpcChannels, CopyJobInfo jobInfo) {
        this.taskDescriptor = taskDescriptor;
        this.jobId = taskDescriptor.getTaskRunId();
        this.taskId = taskDescriptor.getTaskDescriptor().getTaskId();
        this.taskPriority = taskDescriptor.getTaskDescriptor().getTaskPriority();
        // The descriptor's progress tracker must be a CopyFilesProgressTracker, or this cast
        // throws and the task is never constructed.
        this.taskInfo =
            (CopyFilesProgressTracker) taskDescriptor.getProgressTracker();
        this.jobFactory = jobFactory;
        this.jobListener = jobListener;
        this.metadataClient = metadataClient;
        this.rpcChannels = rpcChannels;
        this.jobSettings = jobInfo;
        this.pendingRequests = new ConcurrentSkipListSet();
        // The dispatcher is bound to the job's copy id and to an access context built from this
        // descriptor and executor; cancel calls cancelCopy on it.
        this.copyWorker = copyJobAllocator.createJob(metadataClient, createAccessContext(taskDescriptor, rpcChannels), jobInfo.getCopyId());

        fileDetails = new LocalStorageTarget();
        // Empty or root paths become ROOT and one trailing separator is removed, so a directory
        // path gives the same key with or without the separator.
        this.destinationKey = normalizeDestinationKey(jobInfo.getSource().getPath());
        // Starts at 1, so with no other increments the first onCopyResult that passes the RUNNING
        // check brings it to zero and finishes the task.
        this.pendingCount = new AtomicInteger(CopyFilesTask2.INITIAL_OPERATION_COUNT);
    }

    @Override
    public void start(final TaskCallback callback) {
        // Only checked when assertions are enabled; without them a second start overwrites
        // listener.
        assert listener == null : "Task already started.";
        this.listener = callback;
        CopyJobFactory.checkAndRun(jobSettings, jobFactory, new CopyStartCallback(this));
    }

    @Override
    public void cancel(final TaskCallback callback) {
        // The caller must pass the same callback it gave to start, though this is only checked
        // under assertions.
        assert listener == callback;
        // A failure from cancelCopy is logged at INFO and swallowed, so the callback is finished
        // with null whether or not cancelling succeeded.
        try {
            copyWorker.cancelCopy();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Error during cancelling task %s when cancelling all associated Copyworker jobs: %s", this.taskId, e);
        }
        callback.finish(null);
    }

    final void refreshTaskState(){
        metadataClient.lookupDynamicFileMetadataEntry(jobSettings.getSource().getVolumeUuid(),
            new VolumeTypeCheckCallback(this)
        );
    }

    protected void loadDestination() {
        // Resolves the key at the job's snapshot version, and CopyRootResolveCallback receives the
        // result.
        metadataClient.resolvePath(jobSettings.getSource().getVolumeUuid(), destinationKey,
                jobSettings.getSource().getSnapshotVersion(),
                new CopyRootResolveCallback(this));
    }

    /* Core of the copy task which collects the list of files and initiates the copy. */
    protected void startCopy(InodeMetadata inodeMetadata) {
        FileListCallback callback = new FileListCallback(this);
        // The lister resumes from the cursor payload in the task descriptor and applies the job's
        // limit and filter. It is not started here; finishIfMetricsCollected calls its start.
        this.copyWorkerTask = new FileLister(
                metadataClient,
                jobSettings.getDelegationCredentials(),
                accessContext(),
                jobSettings.getSource().getVolumeUuid(),
                inodeMetadata.getId(),
                destinationKey,
                jobSettings.getSource().getSnapshotVersion(),
                jobSettings.getLimit(),
                jobSettings.getFilter(),
                taskDescriptor.getCursor().getPayloadByteString(),
                taskInfo,
                callback);
        dispatch();
    }

    // No file access checks for recode and transfers to and from cloud storage.
    private PosixPermissionGuard accessContext() {
        // Without delegation credentials the lister gets no permission guard for any copy type.
        if (jobSettings.getDelegationCredentials() == null) {
            return null;
        }
        // With credentials, COPY uses the lister's copy visitor and MOVE its delete visitor, and
        // any type not listed throws UnsupportedOperationException.
        switch (jobSettings.getCopyType()) {
        case COPY:
            return FileLister.copyVisitor;
        case MOVE:
            return FileLister.deleteVisitor;
        case RECODE:
        case CLOUD_TO_PELDAVIK:
        case PELDAVIK_TO_CLOUD:
            assert (jobSettings.getDelegationCredentials() == null) : "The task "
                + jobSettings.getCopyType() + " is expected to be running as super user root";
            return null;
        default:
            throw new UnsupportedOperationException(
                "Unknow copy job type for file access check " + jobSettings.getCopyType()
            );
        }
    }

    @Override
    public StatusProvider getStatus(){
        // Stays null until a subclass sets jobMetrics.
        if(jobMetrics != null){
            return jobMetrics.getStatusServer();
        }
        return null;
    }

    @Override
    public String describe(boolean detailed) {
        // Builds an HTML fragment: the job settings in a pre block, then the lister's peek at its
        // next entry, which is empty before a lister exists, then the local storage target's text.
        StringBuilder result = new StringBuilder();
        result.append("Job configuration: ");
        result.append("<br>\n");
        result.append("<pre>");
        result.append(jobSettings);
        result.append("</pre>");
        result.append("<br>\n");
        result.append("File details: ");
        result.append("<br>\n");
        result.append(getJobDetails(detailed));
        result.append(fileDetails.toString());
        return result.toString();
    }

    @Override
    public void close(){
        fileDetails.close();
    }

    void setCopyWorkerTask(FileLister copyWorkerTask) {
        this.copyWorkerTask = copyWorkerTask;
    }

    protected abstract void dispatch();

    protected abstract void processFile(CopyFileInfo fileInfo, Callback callback);
    protected abstract void handleFailure(CopyFileInfo fileInfo, TaskResult result);
    protected abstract void handleUpdate(CopyFileInfo fileInfo, TaskUpdate result);

    protected void processFile(final CopyFileInfo fileInfo) {
        // Directories must not reach here; under assertions one fails with its type in the
        // message.
        assert (fileInfo.getStorageInfo() != FileType.DIRECTORY)
            : "Only Type.FILE/SYMLINK type supported but got type: " + fileInfo.getStorageInfo();
        Callback<TaskResult, ErrorResponse> rpcCallback = new ProcessFileCallback(this, fileInfo);
        // The wrapper is keyed by jobId. If the executor returns null, the file is not handed to
        // the subclass.
        rpcCallback = rpcChannels.wrapCallback(jobId, rpcCallback);
        if(rpcCallback != null){
            processFile(fileInfo, rpcCallback);
        }
    }

    protected void finishIfMetricsCollected(){
        // With metrics already collected the lister starts at once; otherwise fileProcessor is
        // reset with a FileCountEstimateCallback. Whichever of copyWorkerTask or fileProcessor the
        // branch uses must already be set.
        if (((CopyFilesProgressTracker) this.taskDescriptor.getProgressTracker()).getCollectedMetrics()
                .hasCollectedMetrics()) {
            this.copyWorkerTask.start();
        } else {
            fileProcessor.reset(new FileCountEstimateCallback(this));
        }
    }

    protected void handleError(final String context, final RPC.RPCHeader.ErrorResponse error) {
        // ErrorClassifier decides the path: retryable errors abandon the task with the context and
        // error in the message, and every other error fails it.
        if (ErrorClassifier.isRetryable(error)) {
            Logging.logMessage(Logging.LEVEL_INFO, this, taskLabel()
                + " abandoned %s because of error from database: %s / %s, will continue on "
                + "new volume primary", context, error.getErrorMessage(), error.getErrorType());

            abandon("Abandoned " + context + " because of error "
                + error.getErrorMessage() + " / " + error.getErrorType());
        } else {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                taskLabel() + " failed %s because of the unrecoverable error: %s",
                context, error);

            fail("Failed " + context + ": " + error.getErrorMessage() + " / " + error.getErrorType());
        }
    }

    private String taskLabel() { return "CopyFilesTask " + taskId; }

    protected void failTooManyErrors() {
        fail("Failed because too many errors occurred.");
    }

    public String getJobDetails(boolean detailed){
        if(copyWorkerTask != null){
            return copyWorkerTask.peekNext(detailed);
        }
        return "";
    }

    void onCopyResult(FileInfo lastFile) {
        // Once the task has left RUNNING, results are dropped without touching the cursor or
        // pendingCount, so finish cannot be reached from here.
        if (taskInfo.getTaskState() != MAINTENANCEDATAMODEL.TaskState.State.RUNNING) {
            // task is not running anymore, nothing should be tracked.
            return;
        }
        // A null lastFile skips the cursor update but still counts the operation as done.
        if (lastFile != null) {
            this.copyWorkerTask.fetchNext(lastFile, taskDescriptor.getCursor());
        }
        // Example: with pendingCount at 1 this call drops it to 0 and finish runs; at 3 it would
        // take three results.
        if (pendingCount.decrementAndGet() == 0) {
            finish();
        }
    }

    /* Completes this task in a successful state. */
    private void finish() {
        CopyFilesTask2.this.notifySuccess(
            new FinishCopyCallback(CopyFilesTask2.this));
    }

    /**
     * The base hook completes the callback at once; an overriding subclass decides when
     * FinishCopyCallback runs.
     */
    protected void notifySuccess(Callback<Void, ErrorResponse> callback) {
        callback.onSuccess(null);
    }

    /**
     * Finish this task in a permanently failed state.
     */
    protected void fail(final String message) {
        CopyFilesTask2.this.notifyFailure(
            new FinishCopyWithMessageCallback(this, message));
    }

    /**
     * As with notifySuccess, the base version runs the FinishCopyWithMessageCallback immediately.
     */
    protected void notifyFailure(Callback<Void, ErrorResponse> callback) {
        callback.onSuccess(null);
    }

    private void abandon(final String context){
        CopyFilesTask2.this.notifyAbandon(
            new AbandonCopyCallback(CopyFilesTask2.this, context));
    }

    protected void notifyAbandon(Callback<Void, ErrorResponse> callback) {
        callback.onSuccess(null);
    }

    /**
     * Uses the same split as handleError: retryable errors become a DispatchFailure, and all
     * others a TaskFailure for COPY_FILE_DATA with the error's type and message.
     */
    protected static TaskResult toException(RPC.RPCHeader.ErrorResponse error) {
        if (ErrorClassifier.isRetryable(error)) {
            return new DispatchFailure(
                "Failed to dispatch copy job", error);
        } else {
            return new TaskFailure(
                TaskOperation.COPY_FILE_DATA,
                error.getErrorType(),
                error.getErrorMessage());
        }
    }

    private final static int INITIAL_OPERATION_COUNT = 1;

    private static ByteString normalizeDestinationKey(ByteString key) {
        // The root check runs first, so a root key comes back as ROOT rather than being trimmed.
        // Example: dir plus separator returns dir, and a key with two trailing separators loses
        // only the last one.
        if (key.isEmpty() || key.equals(PathConstants.ROOT)) {
            return PathConstants.ROOT;
        }
        if (key.endsWith(PathConstants.SEPARATOR)) {
            return key.substring(0, key.size() - 1);
        } else {
            return key;
        }
    }

    /**
     * Builds a new CopyAccessContext on each call; the constructor uses it to create the
     * dispatcher.
     */
    static AccessContext createAccessContext(CursorMaintenanceTask taskDescriptor, MaintenanceTaskExecutor rpcChannels){
        return new CopyAccessContext(rpcChannels, taskDescriptor);
    }
}
