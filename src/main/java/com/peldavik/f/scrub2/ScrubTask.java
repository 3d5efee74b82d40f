/*
 * Scrubs the files of one volume, optionally restricted to devices, resuming from a numeric
 * cursor. start checks the update log and invalidates the volume, optionally counts candidates
 * through ScrubCountCallback, and initialize requests the metadata layout version for
 * ScrubListCallback; queryFiles opens a FileProcessingPool that delivers each file to
 * onCorrection. Each file not skipped gets a FileScrubber whose result returns through handle, is
 * tallied by applyRepairs, and either finishes the file or, above the big-file threshold, fetches
 * file metadata for FileRepairCallback. Finished files advance the cursor, and errors either
 * abandon or finish the task.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.google.common.collect.Sets;
import com.peldavik.client.JniFileOperations;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Comparator;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

/** Scrub task. */
public class ScrubTask extends Callback implements CopyTask, CorrectionListener {
    // Files scrubbed more recently than this before submission are skipped
    private static final TimeConstant RECENT_THRESHOLD = new TimeConstant(
            "task.scrub.recentThreshold", 1, TimeUnit.DAYS);

    /** Size threshold for big files. Default is 100GB. */
    private static final LongConstant BIG_FILE_THRESHOLD = new LongConstant(
            "task.scrub.bigFileThreshold", 100L << 30);

    /** Threshold used to select files being verified. */
    private static final TimeConstant ONLY_CREATED_BEFORE_THRESHOLD = new TimeConstant(
            "task.scrub.onlyCreatedBeforeThreshold", 7, TimeUnit.DAYS);

    /**
     * Provides the descriptor, the cursor whose first long holds the resume key, and the progress
     * tracker, treated here as a ScrubProgressCounter and given to FileScrubber as a
     * FileProgressRecorder.
     */
    final CursorMaintenanceTask taskContext;
    private final MetadataRequests metadata;
    private final ReplicaSetOperations fileCache;
    /**
     * Created per task, handed to every FileScrubber, appended to describe output and closed in
     * close.
     */
    private final LocalStorageTarget log;
    private final ClusterContext updateLog;
    private final PolicyProcessor volumeManager;

    private final JniFileOperations client;
    private final MaintenanceDispatcher scheduler;

    /**
     * Submission time truncated to whole seconds, e.g. 90,500 ms becomes 90 s, for comparison with
     * last-scrub timestamps in seconds.
     */
    private final long submissionTimeSec;

    /** Flag to control whether full scrub or only consistency check is required. */
    private final boolean ecConsistencyCheckOnly;

    /**  If true, only update file sizes. */
    private final boolean updateFileSizesOnly;

    /**
     * Set once by start; finish and handleError report through it.
     */
    private TaskCallback taskCallback;
    private FileProcessingPool iterator;

    public ScrubTask(
            CursorMaintenanceTask taskContext, MetadataRequests metadata,
            ReplicaSetOperations fileCache, ClusterContext updateLog,
            PolicyProcessor volumeManager, JniFileOperations client,
            MaintenanceDispatcher scheduler) {
        this.taskContext = taskContext;
        this.metadata = metadata;
        this.fileCache = fileCache;
        this.updateLog = updateLog;
        this.volumeManager = volumeManager;
        this.client = client;
        this.scheduler = scheduler;
        submissionTimeSec = taskContext.getTaskDescriptor().getSubmissionTimeMs() / 1000;
        log = new LocalStorageTarget();
        this.updateFileSizesOnly = taskContext.getTaskDescriptor()
                .getScrubSettings().getUpdateFileSizesOnly();
        this.ecConsistencyCheckOnly = taskContext.getTaskDescriptor()
                .getScrubSettings().getEcConsistencyCheckOnly();
    }

    @Override
    public void start(TaskCallback taskControl) {
        assert taskCallback == null : "Task already started.";
        taskCallback = taskControl;
        try {
            // A stale update log or a failed volume invalidation ends start through onFailure,
            // before any count or listing.
            updateLog.checkUpToDate(
                    taskContext.getTaskDescriptor().getMinimumUpdateLogSequenceNumber());
            volumeManager.invalidateVolume(
                    taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0));
        } catch (ErrorResponseException e) {
            onFailure(e.getErrorResponse());
            return;
        }

        // The count uses physical demand within the restricted devices and is skipped when metrics
        // are already collected.
        if (!((ScrubProgressCounter) taskContext.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics()) {
            metadata.getSizeAndFileCountInSet(
                    taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0), DemandType.PHYSICAL,
                    new HashSet<>(
                            taskContext.getTaskDescriptor().getRestrictToDevicesList()),
                    new ScrubCountCallback(this));
        } else {
            initialize();
        }
    }

    final void initialize() {
        metadata.getMetadataLayoutVersion(taskContext.getTaskDescriptor().getRestrictToVolumes(0),
                new ScrubListCallback(this));
    }

    void queryFiles(Comparator comparator) {
        // -1 is passed when no creation-time filter applies; only a full scrub without device
        // restriction limits the listing to files created before submission minus the threshold.
        // Example with the default seven days: submission at 1,000,000,000 ms gives 395,200,000
        // ms.
        long createdBefore = -1;
        if (!updateFileSizesOnly
                && !ecConsistencyCheckOnly
                && taskContext.getTaskDescriptor().getRestrictToDevicesList().isEmpty()) {
            createdBefore = taskContext.getTaskDescriptor().getSubmissionTimeMs()
                    - ONLY_CREATED_BEFORE_THRESHOLD.getInMs();
        }

        // The request starts at the cursor's first long, so a restarted task resumes from the last
        // recorded key.
        FileRequestSink sink = metadata.createLayoutUpdateRequest(
                taskContext.getTaskDescriptor().getRestrictToVolumesBytes(0),
                Sets.newHashSet(taskContext.getTaskDescriptor().getRestrictToDevicesList()),
                createdBefore,
                taskContext.getCursor().getFirstLong());

        ((ScrubProgressCounter) taskContext.getProgressTracker()).setFilteredFileCounter(sink);
        // The given comparator sets the key order, and so which unfinished key finishFile records.
        iterator = new FileProcessingPool(sink, this, comparator);
        iterator.requestMore();
    }

    public void onFileInfo(VolumeRef fileInfo) {
        try {
            // Size-only and consistency-only runs ignore the recent-scrub check. Otherwise a file
            // scrubbed within the threshold before submission is finished without being counted: a
            // last scrub at 1,000 s plus the default 86,400 s exceeds a submission at 50,000 s, so
            // the file is skipped.
            if (updateFileSizesOnly || ecConsistencyCheckOnly) {
                // By pass RECENT_THRESHOLD, always scrub
            } else if (fileInfo.getLastScrubTimestampS()
                    + RECENT_THRESHOLD.getInS()
                    > submissionTimeSec) {
                finishFile(fileInfo);
                return;
            }

            // A file with no layout or no segments has nothing to scrub; it counts as processed
            // and finishes.
            if (fileInfo.getFileLayout() == null
                    || fileInfo.getFileLayout().getSegmentList().isEmpty()) {
                ((ScrubProgressCounter) taskContext.getProgressTracker()).incrementFilesProcessed();
                finishFile(fileInfo);
                return;
            }

            // The file stays unfinished in the pool until the scrubber's result is handled here.
            FileScrubber scrubber = new FileScrubber(
                    fileInfo, fileCache, client, log, metadata, scheduler,
                    (FileProgressRecorder) taskContext.getProgressTracker(), ecConsistencyCheckOnly,
                    updateFileSizesOnly,
                    this);
            scrubber.start();
        } catch (ErrorResponseException e) {
            onFailure(e.getErrorResponse());
        }
    }

    @Override
    public void finish() {
        taskCallback.finish(null);
    }

    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Same split as the retention task: retryable errors abandon, all others log a warning and
        // finish with "message / type".
        if (ErrorClassifier.isRetryable(errorResponse)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Scrub task '%s' abandoned "
                            + "because of a possible database failover: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(), errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
            taskCallback.abandon("Abandoned to be restarted elsewhere, because "
                    + errorResponse.getErrorMessage() + " / " + errorResponse.getErrorType());
        } else {
            Logging.logError(Logging.LEVEL_WARN, this, new Exception(String.valueOf(errorResponse)),
                    "Scrub task '%s' failed because of the unrecoverable error: %s / %s",
                    taskContext.getTaskDescriptor().getTaskId(), errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
            taskCallback.finish(errorResponse.getErrorMessage() + " / " + errorResponse.getErrorType());
        }
    }

    public void onErrorResponse(RPC.RPCHeader.ErrorResponse errorResponse) {
        handleError(errorResponse);
    }

    public void onScrubResult(FileScrubResult scrubResult) {
        // applyRepairs returns true on every path. Size-only and consistency-only runs, and files
        // no larger than the big-file threshold (default 100L << 30, 107,374,182,400 bytes),
        // finish here; larger files fetch metadata for FileRepairCallback instead.
        if (applyRepairs(scrubResult)) {
            if (updateFileSizesOnly
                    || ecConsistencyCheckOnly
                    || (scrubResult.size() <= BIG_FILE_THRESHOLD.get())) {
                finishFile(scrubResult.getFile());
                return;
            }
            metadata.getFileMetadata(
                    scrubResult.getFile().getVolumeId(),
                    scrubResult.getFile().getFileKey().longValue(),
                    new FileRepairCallback(this, scrubResult));
        }
    }

    @Override
    public String describe(boolean compact) {
        return (iterator == null ? "" : iterator.describe(compact)) + log;
    }

    /**
     * A verified result counts nothing; otherwise the file counts as processed with its
     * consistency result, a clean file as OK, and a failed file whose combined state makes
     * REPAIRED.isWorseThan true as DATA_FILE_LOSS alone. Other files are checked in the order
     * data, checksum, meta, parity: REPAIRED adds that state's repair outcome and continues,
     * PERMANENT_ERROR adds its failure outcome and stops. Example: checksum REPAIRED and meta
     * PERMANENT_ERROR count INCONSISTENT_REPLICA_SET_RESET and EC_REPAIR_FAILURE, and parity is
     * not checked.
     */
    private boolean applyRepairs(FileScrubResult scrubResult) {
        if (scrubResult.isVerified()) {
            return true;
        }

        ScrubProgressCounter counter = (ScrubProgressCounter)
                taskContext.getProgressTracker();
        counter.incrementFilesProcessed();
        counter.countConsistencyCheck(scrubResult.getConsistencyResult());

        if (scrubResult.isClean()) {
            counter.countScrubOutcome(ScrubOutcome.OK);
            return true;
        }

        if (scrubResult.isFailed()) {
            ScrubOutcome combinedState = ScrubOutcome.aggregate(scrubResult.getMetaState(),
                    scrubResult.getParityState(),
                    scrubResult.getChecksumState(),
                    scrubResult.getDataState());

            if (ScrubOutcome.REPAIRED.isWorseThan(combinedState)) {
                // data is unrecoverable at this point.
                counter.countScrubOutcome(ScrubOutcome.DATA_FILE_LOSS);
                return true;
            }
        }

        switch (scrubResult.getDataState()) {
            case REPAIRED:
                counter.countScrubOutcome(ScrubOutcome.WRONG_FILE_SIZE_CORRECTED);
                break;
            case PERMANENT_ERROR:
                counter.countScrubOutcome(ScrubOutcome.FILE_SIZE_CORRECTION_FAILURE);
                // irrecoverable
                return true;
            default:
        }

        switch (scrubResult.getChecksumState()) {
            case REPAIRED:
                counter.countScrubOutcome(ScrubOutcome.INCONSISTENT_REPLICA_SET_RESET);
                break;
            case PERMANENT_ERROR:
                counter.countScrubOutcome(ScrubOutcome.REPLICA_CONSISTENCY_RESET_FAILURE);
                // irrecoverable
                return true;
            default:
        }

        switch (scrubResult.getMetaState()) {
            case REPAIRED:
                counter.countScrubOutcome(ScrubOutcome.EC_ENCODING_REPAIRED);
                break;
            case PERMANENT_ERROR:
                counter.countScrubOutcome(ScrubOutcome.EC_REPAIR_FAILURE);
                // irrecoverable
                return true;
            default:
        }

        switch (scrubResult.getParityState()) {
            case REPAIRED:
                counter.countScrubOutcome(ScrubOutcome.CRC_REPAIRED);
                break;
            case PERMANENT_ERROR:
                counter.countScrubOutcome(ScrubOutcome.CRC_REPAIR_FAILURE);
                // irrecoverable
                return true;
            default:
        }

        // Reached only when no state was a permanent error; a checksum violation then counts the
        // file as skipped.
        if (scrubResult.isChecksumViolated()) {
            counter.incrementFilesSkipped();
        }

        return true;
    }

    void finishFile(VolumeRef fileInfo) {
        // Marking first lets the cursor move past this key to the first unfinished key in the
        // pool's order; with none left the cursor keeps its value.
        iterator.markFinished(fileInfo.getFileKey());
        try {
            taskContext.getCursor().setFirstLong(
                    (Long) iterator.first());
        } catch (NoSuchElementException ignored) {
            // Leave index unchanged if no file remains
        }
    }

    @Override
    public void close() {
        log.close();
        client.clearCache();
    }

    @Override
    public void handle(Object o) {
        onScrubResult((FileScrubResult) o);
    }

    @Override
    public void onError(Object o) {
        onErrorResponse((RPC.RPCHeader.ErrorResponse) o);
    }

    @Override
    public void onCorrection(CorrectionEvent event) {
        // Each listed entry arrives from the pool as a VolumeRef.
        onFileInfo((VolumeRef) event);
    }
}
