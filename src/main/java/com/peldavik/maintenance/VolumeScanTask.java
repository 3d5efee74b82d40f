/*
 * Runs one maintenance scan over a single volume's files, resuming from the task's saved cursor.
 * start checks the update log and invalidates the volume in the quota processor. It then makes
 * sure the file count and size are collected, using StatsCallback when they are missing, and asks
 * for the metadata layout version, whose callback is given this scan. startIteration builds a
 * FileProcessingPool over the volume's file requests, and each finished file id moves the cursor
 * to the pool's first entry. Errors from any step go through reportError, and finish hands
 * completion to the task context, whose callback ends the task.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.RPC;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.rpc.CorrectionEvent;
import com.peldavik.maintenance.rpc.CorrectionListener;
import com.peldavik.maintenance.rpc.FileProcessingPool;
import com.peldavik.metadata.DemandType;
import com.peldavik.metadata.FileIdIndexRecord;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.RequestHandler;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Comparator;
import java.util.HashSet;
import java.util.NoSuchElementException;

public class VolumeScanTask extends Callback implements CopyTask, CorrectionListener {

    final CursorMaintenanceTask task;

    private final TaskContext context;

    private final RequestHandler metadata;

    private final MetadataRequests volumeLookup;

    private final ClusterContext updateLog;

    private final PolicyProcessor quotas;

    /**
     * Set by start and used by every reporting path, so the scan must be started before any result
     * or error arrives.
     */
    TaskCallback taskHandle;

    /**
     * Null until startIteration runs, which describe checks for.
     */
    private FileProcessingPool pager;

    public VolumeScanTask(
            final CursorMaintenanceTask task,
            TaskContext context,
            RequestHandler metadata,
            MetadataRequests volumeLookup,
            ClusterContext updateLog, PolicyProcessor quotas) {

        this.task = task;
        this.context = context;
        this.metadata = metadata;
        this.volumeLookup = volumeLookup;
        this.updateLog = updateLog;
        this.quotas = quotas;
    }

    @Override
    public void start(final TaskCallback taskCallback) {
        // A scan is started once; this check runs only when Java assertions are enabled.
        assert taskHandle == null : "Task already started.";
        taskHandle = taskCallback;
        try {
            final DIRTYPES.DatabaseSequenceNumber minimumSequenceNumber =
                    task.getTaskDescriptor().getMinimumUpdateLogSequenceNumber();
            // Either call may throw ErrorResponseException. The scan then reports the error and
            // stops before any metric or layout request is sent.
            updateLog.checkUpToDate(minimumSequenceNumber);
            quotas.invalidateVolume(task.getTaskDescriptor().getRestrictToVolumesBytes(0));
        } catch (ErrorResponseException e) {
            reportError(e.getErrorResponse());
            return;
        }
        // Both branches reach initialize: directly here, or from StatsCallback after the counts
        // arrive. The metrics request uses only the first restricted volume and a set of the
        // restricted devices, so repeated device entries are sent once.
        if (task.getProgressTracker().getCollectedMetrics().hasCollectedMetrics()) {
            initialize();
        } else {
            // if the metrics have not been collected yet,
            // do it first to keep going
            volumeLookup.getSizeAndFileCountInSet(
                    task.getTaskDescriptor().getRestrictToVolumesBytes(0),
                            DemandType.PHYSICAL, new HashSet<>(task.getTaskDescriptor().getRestrictToDevicesList()),
                            new StatsCallback(this));
        }
    }

    final void initialize() {
        // Uses the first restricted volume in its non-bytes form, unlike the other requests; the
        // reply goes to LayoutVersionCallback, which is given this scan.
        volumeLookup.getMetadataLayoutVersion(
                task.getTaskDescriptor().getRestrictToVolumes(0),
                new LayoutVersionCallback(this));
    }

    void startIteration(final Comparator iterationOrder) {
        // The pool's request begins at the cursor's saved first id, so a restarted scan continues
        // from the position recorded by onItem.
        pager = new FileProcessingPool(
                volumeLookup.createRequest(
                        task.getTaskDescriptor().getRestrictToVolumesBytes(0),
                        task.getCursor().getFirstLong(),
                        metadata,
                        context),
                this,
                iterationOrder);
        // Sends the first request; the pool was given this scan as its callback.
        pager.requestMore();
    }

    public void queryRecords(final FileIdIndexRecord fileId) {
        // The scan itself is the fetch callback, so a fetch result reaching handle is treated as a
        // finished file id.
        context.fetch(fileId, this);
    }

    public void onItem(Long result) {
        // The cursor is set to whatever id the pool reports first after this one is marked
        // finished, not to the id that just finished.
        pager.markFinished(result);
        try {
            task.getCursor().setFirstLong((Long) pager.first());
        } catch (NoSuchElementException ex) {
            // no pending item left; the cursor is not moved
        }
    }

    @Override
    public void handleError(RPC.RPCHeader.ErrorResponse errorCause) {
        reportError(errorCause);
    }

    public void reportError(RPC.RPCHeader.ErrorResponse errorCause) {
        // Retryable errors abandon the task so it can be restarted elsewhere; any other error
        // finishes it with a failure text.
        if (ErrorClassifier.isRetryable(errorCause)) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    VolumeScanTask.this,
                    "Task '%s' abandoned because of a possible database failover: %s / %s",
                    task.getTaskDescriptor().getTaskId(),
                    errorCause.getErrorMessage(),
                    errorCause.getErrorType());
            taskHandle.abandon("Abandoned to be restarted elsewhere, because " +
                    errorCause.getErrorMessage() + " / " +
                    errorCause.getErrorType());
        } else {
            Logging.logError(Logging.LEVEL_WARN,
                    VolumeScanTask.this,
                    new Exception(String.valueOf(errorCause)),
                    "Task '%s' failed because of the unrecoverable error: %s / %s",
                    task.getTaskDescriptor().getTaskId(),
                    errorCause.getErrorMessage(),
                    errorCause.getErrorType());
            // The failure text joins message and type: message m and type t give "m / t".
            taskHandle.finish(
                    errorCause.getErrorMessage() + " / " +
                            errorCause.getErrorType());
        }
    }

    @Override
    public void finish() {
        // The default TaskContext.complete calls onSuccess(null) at once; a context may override
        // it to do work first, before CompletionCallback ends the task.
        context.complete(new CompletionCallback(this));
    }

    @Override
    public String describe(boolean includeBreached) {
        // Before iteration starts the pool part is empty, and only the context's text is returned.
        final String procDescribe = (pager == null) ? "" : pager.describe(includeBreached);
        return procDescribe + context.describe(includeBreached);
    }

    @Override
    public void close() {
        context.close();
    }

    @Override
    public void handle(Object result) {
        // Every success result given to this scan is cast to a Long file id.
        onItem((Long) result);
    }

    @Override
    public void onError(Object errorCause) {
        handleError((RPC.RPCHeader.ErrorResponse) errorCause);
    }

    @Override
    public void onCorrection(CorrectionEvent record) {
        // Each correction event is cast to a file id record and fetched through the context, with
        // this scan as the callback.
        queryRecords((FileIdIndexRecord) record);
    }
}
