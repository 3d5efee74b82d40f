package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Runs after the job info finishes. The temporary directory is deleted on both success and error.
 */
class CommitCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask task;
    final Callback listener;

    CommitCallback(FileCopyTask job, Callback callback) {
        this.task = job;
        this.listener = callback;
    }

    /**
     * Cleans up the tmp directory if one was created, otherwise
     * reports success right away.
     *
     */
    @Override
    public void handle(Void modifyInode) {
        if (task.copyLocation != null) {
            task.copyLocation.deleteDirectory(listener);
        } else {
            listener.onSuccess(null);
        }
    }

    /**
     * Cleans up the tmp directory if one was created, otherwise
     * reports the error.
     */
    @Override
    public void onError(final RPC.RPCHeader.ErrorResponse errorResponse) {
        // clean up tmp dir
        if (task.copyLocation != null) {
            // The commit error is passed on to the listener once the directory deletion finishes,
            // whatever its outcome.
            task.copyLocation.deleteDirectory(new Callback() {
                @Override
                public void handle(Object result) {
                    listener.onFailure(errorResponse);
                }

                @Override
                public void onError(Object deleteError) {
                    listener.onFailure(errorResponse);
                }
            });
        } else {
            listener.onFailure(errorResponse);
        }
    }

}
