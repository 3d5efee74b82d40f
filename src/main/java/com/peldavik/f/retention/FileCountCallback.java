/*
 * Receives the result of the retention task's initial file count. It stores the count in the
 * cursor task's progress metrics, then either finishes the task at once when nothing is listed or
 * starts the entry iteration. A count error goes to the task's error handling.
 */
package com.peldavik.f.retention;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FileCountCallback extends Callback {
    
    final RetentionCleanupTask task;

    FileCountCallback(RetentionCleanupTask task) {
        this.task = task;
    }

    public void onFileCount(FileStats stats) {
        ((FileProgressRecorder) task.cursorTask.getProgressTracker()).getCollectedMetrics()
                .setFileCount(stats.getFileCount());
        // With zero files no iteration is opened at all, so the task's describe stays empty.
        if (stats.getFileCount() == 0) {
            task.finish();
        } else {
            task.initialize();
        }
    }

    public void onCountError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // A count error is passed to the task's handleError.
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
