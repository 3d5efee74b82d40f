/*
 * Continues FileCopyTask once its temporary directory has been created. Success calls startCopy.
 * Failure goes to handleError with the directory's name, read from task.copyLocation, which
 * createTmpDirectory assigns before creation starts.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class TmpDirectoryCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask task;

    TmpDirectoryCallback(FileCopyTask job) {
        this.task = job;
    }

    /**
     * Starts the copy once the temporary directory exists.
     */
    @Override
    public void handle(Void result) {
        task.startCopy();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse response) {
        task.handleError("creating temporary directory: "
                + task.copyLocation.getTmpDirectoryName(), response);
    }
}
