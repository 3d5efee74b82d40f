package com.peldavik.f.checkfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.metadata.FileStats;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * The {@link FileCountCallback} is associated to {@link CheckFilesTask} instance and is responsible
 * for processing the information about number of files on which the check would be performed.
 */
class FileCountCallback extends Callback<FileStats, RPCHeader.ErrorResponse> {

    /** Enclosing {@link CheckFilesTask} instance */
    final CheckFilesTask owner;

    /** Creates instance of {@link FileCountCallback} for a given {@link CheckFilesTask} */
    FileCountCallback(CheckFilesTask owner) {
        this.owner = owner;
    }

    @Override
    public void handle(FileStats volumeFileCount) {
        FileProgressRecorder progress = (FileProgressRecorder) owner.taskContext.getProgressTracker();
        // The count is stored before branching, so progress reports a total even when it is zero.
        progress.getCollectedMetrics().setFileCount(volumeFileCount.getFileCount());

        // With no files reported as having errors there is nothing to scan, so the task ends at
        // once.
        if (volumeFileCount.getFileCount() == 0) {
            owner.finish();
        } else {
            owner.initialize();
        }
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        owner.handleError(response);
    }
}
