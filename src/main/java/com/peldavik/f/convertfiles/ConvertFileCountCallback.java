/*
 * Receives the volume's file statistics on a first start, stores the file count in the progress
 * metrics, and then either ends the task or begins iteration; errors go to the task's handleError.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ConvertFileCountCallback
        extends Callback<FileStats, RPC.RPCHeader.ErrorResponse> {

    final ConvertFilesTask parent;

    ConvertFileCountCallback(ConvertFilesTask parent) {
        this.parent = parent;
    }

    @Override
    public void handle(FileStats fileStats) {
        ((com.peldavik.f.volumeprogress.FileProgressRecorder) parent.context.getProgressTracker())
                .getCollectedMetrics().setFileCount(fileStats.getFileCount());
        // An empty volume finishes the task without error, with no layout lookup.
        if (fileStats.getFileCount() == 0) {
            parent.finish();
        } else {
            parent.initialize();
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        parent.handleError(error);
    }
}
