/*
 * Runs a check on each file of one volume that the metadata service lists as having errors, as a
 * task that can resume from its cursor. start checks the update log sequence and invalidates the
 * volume, then either asks for the error-file count through FileCountCallback or goes straight to
 * initialize. initialize opens a layout query from the cursor position and a FileProcessingPool,
 * which delivers each file to onCorrection and checkFile. Each file goes to a
 * FilePlacementEnforcer that reports to the shared fileCheckCallback, and recordCheckedFile moves
 * the cursor to the oldest pending file. start must run first, because it sets the completion used
 * by finish and handleError.
 */
package com.peldavik.f.checkfiles;

import com.peldavik.client.JniFileOperations;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.ChunkFetchDispatcher;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.placement.FilePlacementEnforcer;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.accounting2.AccountingService;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.metadata.volume.FileErrorDetailsStore;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.Collections;
import java.util.NoSuchElementException;

/**
 * The {@link CheckFilesTask} runs a file check on every file of a volume that is reported with
 * errors.
 */
public class CheckFilesTask implements CopyTask,
        CorrectionListener {

    /**
     * Package-visible so FileCountCallback can read the progress tracker; it also supplies the
     * descriptor and the cursor that recordCheckedFile updates.
     */
    final CursorMaintenanceTask taskContext;

    private final MetadataRequests metadataService;

    private final ReplicaSetOperations storage;

    private final ChunkFetchDispatcher deviceRegistry;

    private final JniFileOperations clientConnector;

    private final LocalStorageTarget progressLog;

    private final ClusterContext sequenceTracker;

    private final PolicyProcessor volumeService;

    private final MaintenanceDispatcher resultHandler;

    private final AccountingService taskRunner;

    /**
     * One callback instance is shared by every FilePlacementEnforcer that checkFile creates, so
     * results for all files go through it.
     */
    private final Callback fileCheckCallback;

    final Callback taskCallback;

    /**
     * Set once in start; finish and handleError dereference it, so they need start to have run.
     */
    private TaskCallback completion;

    /**
     * Null until initialize runs; describe checks for this, while recordCheckedFile expects it to
     * be set.
     */
    private FileProcessingPool scanExecution;

    public CheckFilesTask(CursorMaintenanceTask taskContext,
            MetadataRequests metadataService,
            ReplicaSetOperations storage,
            ChunkFetchDispatcher deviceRegistry,
            ClusterContext sequenceTracker,
            PolicyProcessor volumeService,
            JniFileOperations clientConnector,
            LocalStorageTarget progressLog,
            MaintenanceDispatcher resultHandler,
            AccountingService taskRunner) {
        this.taskContext = taskContext;
        this.metadataService = metadataService;
        this.storage = storage;
        this.deviceRegistry = deviceRegistry;
        this.sequenceTracker = sequenceTracker;
        this.volumeService = volumeService;
        this.clientConnector = clientConnector;
        this.progressLog = progressLog;
        this.resultHandler = resultHandler;
        this.taskRunner = taskRunner;

        // Built with this task and the same collaborators, so the per-file checks can report back
        // here.
        this.fileCheckCallback = new FileCheckCallback(
                this,
                metadataService,
                taskContext,
                storage,
                clientConnector,
                progressLog,
                resultHandler);
        this.taskCallback = new ProgressCallback(this, taskContext);
    }

    @Override
    public void start(TaskCallback callback) {
        // These asserts only fire when assertions are enabled; otherwise a second start silently
        // replaces the completion.
        assert completion == null : "Task already started.";
        completion = callback;

        MAINTENANCEDATAMODEL.TaskDescriptor task = taskContext.getTaskDescriptor();
        // Only the first volume of the descriptor is used everywhere in this class.
        assert task.getRestrictToDevicesList().isEmpty() : "Device filter is not supported!";

        // Either call can throw ErrorResponseException; handleError then decides between abandon
        // and finish, and start returns without scanning.
        try {
            sequenceTracker.checkUpToDate(task.getMinimumUpdateLogSequenceNumber());
            volumeService.invalidateVolume(task.getRestrictToVolumesBytes(0));
        } catch (ErrorResponseException e) {
            handleError(e.getErrorResponse());
            return;
        }

        // The count is only queried while no metrics are collected, so a resumed task skips it;
        // FileCountCallback finishes on a zero count and calls initialize otherwise.
        if (!((FileProgressRecorder) taskContext.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics()) {
            // initialize file count information
            metadataService.getSizeAndFileCountInSet(
                    task.getRestrictToVolumesBytes(0),
                    DemandType.FILES_WITH_ERRORS,
                    Collections.emptySet(),
                    new FileCountCallback(this));
        } else {
            initialize();
        }
    }

    final void initialize() {
        // create task runner and start processing; the cursor holds the error key of the oldest
        // file still pending
        byte[] continuationKey = taskContext.getCursor().getPayload();
        // With no cursor payload the query starts at id 0; otherwise it resumes at the id decoded
        // from the stored error key.
        FileRequestSink requestSink = metadataService.createLayoutQuery(
                taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0),
                continuationKey == null ? 0 : FileErrorDetailsStore.idFromKey(continuationKey));

        ((FileProgressRecorder) taskContext.getProgressTracker()).setFilteredFileCounter(requestSink);

        // Processing is pulled in batches; results arrive through onCorrection, which casts
        // each event to a VolumeRef.
        scanExecution = new FileProcessingPool(requestSink, this, null);
        // Pulls the first batch; each file in it arrives through onCorrection.
        scanExecution.requestMore();
    }

    /**
     * Check a single file.
     *
     * @param volume descriptor containing the file information to test
     */
    public void checkFile(VolumeRef volume) {
        boolean canBeDoneDirectly = true;
        FilePlacementEnforcer task = new FilePlacementEnforcer(
                volume,
                metadataService,
                storage,
                deviceRegistry,
                clientConnector,
                progressLog,
                resultHandler,
                canBeDoneDirectly,
                (FileProgressRecorder) taskContext.getProgressTracker(),
                fileCheckCallback);
        // The outcome arrives asynchronously through fileCheckCallback, not as a return value.
        task.execute();
    }

    /**
     * Marks the file done and stores the key of the lowest pending id, e.g. with 5, 7 and 9
     * pending, finishing 5 stores the key for 7. If nothing is pending, first throws and the
     * cursor keeps its old value.
     */
    void recordCheckedFile(VolumeRef volume) {
        scanExecution.markFinished(volume.getFileId());
        try {
            taskContext.getCursor().setPayload(
                    FileErrorDetailsStore.keyFor((Long) scanExecution.first()));

        } catch (NoSuchElementException e) {
            /* the current scan batch was exhausted earlier */
        }
    }

    @Override
    public void finish() {
        // Updates accounting for the checked volume before reporting completion with a null
        // message, whereas failures pass error text.
        taskRunner.updateVolumes(Collections.singleton(
                taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0)));

        completion.finish(null);
    }

    @Override
    public void handleError(RPCHeader.ErrorResponse response) {
        // Retryable errors abandon the task so it can restart elsewhere and are logged at INFO;
        // any other error finishes it with the message and type at WARN.
        if (ErrorClassifier.isRetryable(response)) {
            Logging.logMessage(
                    Logging.LEVEL_INFO,
                    this,
                    "Check files task '%s' abandoned because of a possible database " +
                            "failover: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(),
                    response.getErrorMessage(),
                    response.getErrorType());

            completion.abandon("Abandoned to be restarted elsewhere, because " +
                    response.getErrorMessage() + " / " + response.getErrorType());
        } else {
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Check files task '%s' failed because of the unrecoverable error: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(),
                    response.getErrorMessage(),
                    response.getErrorType());

            completion.finish(response.getErrorMessage() + " / " + response.getErrorType());
        }
    }

    @Override
    public String describe(boolean detailed) {
        // Combines the current batch status, once scanning has begun, with the text of the
        // exception log.
        final StringBuilder writer = new StringBuilder();
        // add status info for current scan batch
        if (scanExecution != null) {
            writer.append(scanExecution.describe(detailed));
        }

        // add exception log
        writer.append(progressLog);

        return writer.toString();
    }

    /**
     * Clears the error entry for this file; FileLookupCallback receives the outcome along with the
     * file.
     */
    final void lookupFile(VolumeRef volume) {
        metadataService.clearFileError(
                volume.getVolumeId(),
                volume.getFileId(),
                new FileLookupCallback(this, volume));
    }

    @Override
    public void onCorrection(CorrectionEvent event) {
        // Every event from the pool is cast to VolumeRef, so the pool must only deliver volume
        // references.
        checkFile((VolumeRef) event);
    }
}
