/*
 * Stores the estimated file count and byte size in the task's collected metrics. It then either
 * finishes the task or moves on to the metadata layout read. An estimate error fails the task.
 */
package com.peldavik.f.deletion;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class VolumeSizeCallback extends Callback<FileStats, RPC.RPCHeader.ErrorResponse> {
    @Override
    public void handle(FileStats stats) {
        ((FileSizeSink) owner.task.getProgressTracker()).getCollectedMetrics()
                .setFileCount(stats.getFileCount());
        ((FileSizeSink) owner.task.getProgressTracker()).getCollectedMetrics().setSizeInBytes(
                stats.getSizeInBytes());
        // A volume with no files finishes without iterating.
        if (stats.getFileCount() == 0) {
            owner.finish();
        } else {
            owner.initialize();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        owner.failTask("fetching volume size and file count", errorResponse);
    }

    VolumeSizeCallback(VolumeDeletionTask owner) {
        this.owner = owner;
    }

    final VolumeDeletionTask owner;
}
