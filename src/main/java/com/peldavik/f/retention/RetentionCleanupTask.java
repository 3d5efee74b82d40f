/*
 * Deletes the entries of one volume whose retention has expired, resuming from a cursor key. start
 * may first count the candidates through FileCountCallback; initialize then opens a
 * FileProcessingPool that feeds each entry to onCorrection. Files are unlinked at once, while a
 * directory's removal waits on a PendingCounter keyed by its id until no entry naming it as parent
 * is still pending. Each completed deletion, delivered to handle, updates progress, releases the
 * parent's counter and moves the cursor to the pool's first unfinished key. Errors either abandon
 * the task for a restart elsewhere or finish it with the error text.
 */
package com.peldavik.f.retention;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.client.JniFileOperations;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.maintenance.rpc.FileRequestSink;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.ByteArrayKey;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.MRCMANAGEMENT.Condition;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/** Retention cleanup task. */
public class RetentionCleanupTask extends Callback implements CopyTask, CorrectionListener {
    /**
     * Supplies the task descriptor, the cursor whose payload holds the resume key, and the
     * progress tracker, which this task treats as a FileProgressRecorder.
     */
    final CursorMaintenanceTask cursorTask;
    private final MetadataRequests metadata;
    final JniFileOperations client;
    private TaskCallback taskControl;
    /**
     * Set in start from the first restrict-to-volumes entry and used for the skip check, the
     * count, the listing and every unlink or rmdir; package-visible so DeleteEntryRunnable can
     * read it.
     */
    ByteString volumeFilter;
    /**
     * Null until initialize runs; describe returns an empty string until then.
     */
    private FileProcessingPool entryIterator;
    /**
     * Maps a parent id to its PendingCounter; a mapping is dropped once its counter reaches zero,
     * so a later entry for the same id starts from a fresh counter.
     */
    private final Map pendingByParent;

    /**
     * Constructor.
     *
     * @param task the task object
     * @param metadata metadata requests handler
     * @param client file client
     */
    public RetentionCleanupTask(CursorMaintenanceTask task, MetadataRequests metadata, JniFileOperations client) {
        this.cursorTask = task;
        this.metadata = metadata;
        this.client = client;
        this.pendingByParent = new HashMap();
    }

    @Override
    public void start(TaskCallback taskControl) {
        assert this.taskControl == null : "Task already started.";
        this.taskControl = taskControl;
        volumeFilter = cursorTask.getTaskDescriptor().getRestrictToVolumesBytes(0);

        try {
            // A volume that metadata marks as skipped ends the task without listing anything; a
            // failed lookup is handled like any RPC error.
            if (metadata.shouldSkipVolume(volumeFilter)) {
                finish();
                return;
            }
        } catch (ErrorResponseException e) {
            handleError(e.getErrorResponse());
            return;
        }

        // When metrics were already collected, the count is not repeated and listing starts at
        // once; otherwise FileCountCallback decides between finish and initialize.
        if (!((FileProgressRecorder) cursorTask.getProgressTracker()).getCollectedMetrics().hasCollectedMetrics()) {
            metadata.getSizeAndFileCountInSet(volumeFilter, DemandType.DELETE_AFTER_RETENTION,
                    Collections.emptySet(), new FileCountCallback(this));

        } else {
            initialize();
        }
    }

    final void initialize() {
        // The listing starts from the cursor's payload, so a restarted task resumes at the last
        // recorded key.
        FileRequestSink sink =
                metadata.createBytesRequest(volumeFilter, cursorTask.getCursor().getPayload());
        ((FileProgressRecorder) cursorTask.getProgressTracker()).setFilteredFileCounter(sink);
        // The pool hands each entry to onCorrection and keeps track of which keys are still
        // unfinished, so the cursor can follow them.
        entryIterator = new FileProcessingPool(sink, this, Comparator.reverseOrder());
        entryIterator.requestMore();
    }


    @Override
    public void onCorrection(CorrectionEvent event) {
        processEntry((FileEntry) event);
    }

    public void processEntry(FileEntry entry) {
        // Only RETENTION_EXPIRED entries are expected here; the check runs only with assertions
        // enabled.
        assert entry.getCondition() == MRCMANAGEMENT.Condition.RETENTION_EXPIRED : entry;

        // Increase counter for parent to make sure no delete is
        // attempted as long as child entries are processed
        long parentId = entry.getParentId();
        // The parent's counter stays in the map until finishEntry's decrement brings it back to
        // zero.
        pendingByParent.computeIfAbsent(parentId, PendingCounter.COUNTER_FACTORY);
        ((PendingCounter) pendingByParent.get(parentId)).increment();
        EntryCallback entryCallback = new EntryCallback(this, entry);

        if (entry.getType() == FileType.DIRECTORY) {
            // Register a counter for self to defer removal as long as
            // child records remain pending
            pendingByParent.computeIfAbsent(entry.getFileId(), PendingCounter.COUNTER_FACTORY);
            // setOnIdle runs the DeleteEntryRunnable immediately and returns true when no child is
            // pending; otherwise the runnable waits for the decrement that reaches zero. Example:
            // two children pending, so the rmdir runs after the second finishEntry.
            if (((PendingCounter) pendingByParent.get(entry.getFileId())).setOnIdle(
                    new DeleteEntryRunnable(this, entry, entryCallback))) {
                // If no child entries were pending, immediately
                // remove again from map
                pendingByParent.remove(entry.getFileId());
            }
        } else {
            // Non-directory entries are unlinked right away, with entryCallback receiving the
            // outcome.
            client.unlinkByParentAndName(
                    volumeFilter,
                    entry.getParentId(), entry.getFileName(), entry.getFileId(),
                    entryCallback);
        }
    }

    /**
     * Reached through handle with the deleted FileEntry; counts one processed file and its size
     * before releasing the parent and advancing the cursor.
     */
    public void onFileDeleted(FileEntry entry) {
        ((FileProgressRecorder) cursorTask.getProgressTracker()).incrementFilesProcessed();
        ((FileProgressRecorder) cursorTask.getProgressTracker()).addBytesProcessed(entry.getSizeInBytes());
        finishEntry(entry);
    }

    private void finishEntry(FileEntry entry) {
        // The parent's counter exists because processEntry incremented it. Example: pending 1 with
        // a queued rmdir, so decrement reaches 0, runs the rmdir and returns true, and the mapping
        // is removed.
        if (((PendingCounter) pendingByParent.get(entry.getParentId()))
                .decrement()) {
            pendingByParent.remove(entry.getParentId());
        }

        // Marking the key finished before reading first() lets the cursor move past it; the
        // payload then holds the earliest still-unfinished key in the pool's order.
        entryIterator.markFinished(entry.getKey());
        try {
            cursorTask.getCursor().setPayload(
                    ((ByteArrayKey) entryIterator.first()).getBytes());
        } catch (NoSuchElementException ignored) {
            // Leave index unchanged if no entry remains
        }
    }

    @Override
    public void finish() {
        // A null message ends the task without error text, unlike the unrecoverable branch of
        // handleError.
        taskControl.finish(null);
    }

    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Errors that ErrorClassifier calls retryable abandon the task so it can be restarted
        // elsewhere. Any other error is logged with an exception carrying the response and
        // finishes the task with "message / type".
        if (ErrorClassifier.isRetryable(errorResponse)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Retention cleanup task '%s' abandoned "
                            + "because of a possible database failover: %s / %s",
                    cursorTask.getTaskDescriptor().getTaskId(), errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
            taskControl.abandon("Abandoned to be restarted elsewhere, because "
                    + errorResponse.getErrorMessage() + " / " + errorResponse.getErrorType());
        } else {
            Logging.logError(Logging.LEVEL_WARN, this, new Exception(String.valueOf(errorResponse)),
                    "Retention cleanup task '%s' of the unrecoverable error: %s / %s",
                    cursorTask.getTaskDescriptor().getTaskId(), errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
            taskControl.finish(errorResponse.getErrorMessage() + " / " + errorResponse.getErrorType());
        }
    }

    /**
     * Routes deletion errors arriving through onError to the same handling as count and start
     * errors.
     */
    public void fail(RPC.RPCHeader.ErrorResponse errorResponse) {
        handleError(errorResponse);
    }


    @Override
    public String describe(boolean compact) {
        return entryIterator == null ? "" : entryIterator.describe(compact);
    }

    @Override
    public void handle(Object o) {
        onFileDeleted((FileEntry) o);
    }

    @Override
    public void onError(Object o) {
        fail((RPC.RPCHeader.ErrorResponse) o);
    }

}
