/*
 * Runs on a fresh cleanup-volume start, after the layout version lookup, and fixes the progress
 * total before the first index scan begins. The constant is read again here, so it decides both
 * the total and which scan starts. Any error goes to the task's handleError, which abandons the
 * task on retryable failures and finishes it on others.
 */
package com.peldavik.f.cleanup;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Sets the progress total from the volume's file count, then starts the first pass.
 */
class FileCountCallback extends Callback<FileStats, RPC.RPCHeader.ErrorResponse> {

    final CleanupVolumeTask task;

    FileCountCallback(CleanupVolumeTask task) {
        this.task = task;
    }

    @Override
    public void handle(FileStats stats) {
        // Each file is counted once per index pass, so with both passes enabled 1,000 files give a
        // total of 2,000 items.
        if (CleanupVolumeTask.fileIdIndexCleanupEnabled.get()) {
            // there are two indices to clean up
            ((CleanupProgress) task.context.getProgressTracker())
                    .getCollectedMetrics().setFileCount(2L * stats.getFileCount());
            task.scanFileMetadataIndex();
        } else {
            ((CleanupProgress) task.context.getProgressTracker())
                    .getCollectedMetrics().setFileCount(stats.getFileCount());
            task.scanDirectoryTreeIndex();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError(error);
    }
}
