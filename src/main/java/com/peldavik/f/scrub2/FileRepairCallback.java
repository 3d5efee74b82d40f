/*
 * Continues a ScrubTask after the reload: success finishes the scrubbed file, and failure passes
 * the error response to the task's error handling.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Finishes a big file once its metadata was reloaded after the scrub.
 */
class FileRepairCallback extends Callback {

    final ScrubTask task;
    final FileScrubResult scrubResult;

    FileRepairCallback(ScrubTask task, FileScrubResult scrubResult) {
        this.task = task;
        this.scrubResult = scrubResult;
    }

    @Override
    public void handle(Object o) {
        task.finishFile(scrubResult.getFile());
    }

    @Override
    public void onError(Object o) {
        // The cast assumes every error object is an RPC error response; any other type throws
        // ClassCastException here.
        task.handleError((RPC.RPCHeader.ErrorResponse) o);
    }
}
