/*
 * Stores the file count and byte size fetched for a volume scan into the task's collected metrics,
 * then resumes the scan at VolumeScanTask.initialize. A failed fetch goes to the scan's
 * reportError instead.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StatsCallback extends Callback {

    final VolumeScanTask owner;

    StatsCallback(VolumeScanTask owner) {
        this.owner = owner;
    }

    public void applyStats(FileStats result) {
        owner.task.getProgressTracker().getCollectedMetrics().setFileCount(result.getFileCount());
        owner.task.getProgressTracker().getCollectedMetrics().setSizeInBytes(result.getSizeInBytes());
        // Called only after both metrics are set, so the scan continues on the same path as when
        // the metrics were already collected.
        owner.initialize();
    }

    public void handleError(RPC.RPCHeader.ErrorResponse errorCause) {
        owner.reportError(errorCause);
    }

    @Override
    public void handle(Object result) {
        applyStats((FileStats) result);
    }

    @Override
    public void onError(Object errorCause) {
        handleError((RPC.RPCHeader.ErrorResponse) errorCause);
    }
}
