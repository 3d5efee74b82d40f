/*
 * Receives the scrub task's initial count of candidate files. It stores the file count and total
 * size in the task's progress metrics, then finishes the task when the count is zero or calls
 * initialize otherwise; count errors go to the task's handleError.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ScrubCountCallback extends Callback {
    
    final ScrubTask task;

    ScrubCountCallback(ScrubTask task) {
        this.task = task;
    }

    public void onFileCount(FileStats stats) {
        ((ScrubProgressCounter) task.taskContext.getProgressTracker()).getCollectedMetrics()
                .setFileCount(stats.getFileCount());
        ((ScrubProgressCounter) task.taskContext.getProgressTracker()).getCollectedMetrics()
                .setSizeInBytes(stats.getSizeInBytes());
        if (stats.getFileCount() == 0) {
            task.finish();
        } else {
            task.initialize();
        }
    }

    public void onCountError(RPC.RPCHeader.ErrorResponse errorResponse) {
        task.handleError(errorResponse);
    }

    @Override
    public void handle(Object o) {
        onFileCount((FileStats) o);
    }

    @Override
    public void onError(Object o) {
        onCountError((RPC.RPCHeader.ErrorResponse) o);
    }
}
