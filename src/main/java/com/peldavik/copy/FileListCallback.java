package com.peldavik.copy;

import com.peldavik.copyfiles.CopyFileInfo;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Receives the files of the copy task's listing one by one and hands each to the task; the end of
 * the listing (null) releases the count that kept the task from finishing while it listed.
 */
class FileListCallback extends Callback<CopyFileInfo, RPC.RPCHeader.ErrorResponse> {
    private final CopyFilesTask2 task;

    FileListCallback(CopyFilesTask2 task) {
        this.task = task;
    }

    @Override
    public void handle(CopyFileInfo file) {
        if (file == null) {
            // null ends the listing and releases the listing's own count.
            task.onCopyResult(null);
            return;
        }
        // Incremented before processFile, so the task cannot finish between the hand-off and the
        // file's result.
        task.pendingCount.incrementAndGet();
        task.processFile(file);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        task.handleError("listing the files to copy", error);
    }
}
