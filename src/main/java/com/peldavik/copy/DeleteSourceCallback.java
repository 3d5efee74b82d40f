package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Deletion errors are dropped on purpose. Both paths lead to finishCopy, so the commit and tmp
 * cleanup always happen.
 */
class DeleteSourceCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final FileCopyTask task;
    final Callback listener;

    DeleteSourceCallback(FileCopyTask job, Callback listener) {
        this.task = job;
        this.listener = listener;
    }

    /**
     * Once the source files are removed, the copy is finished by
     * {@link #task task}.
     *
     */
    @Override
    public void handle(Void result) {
        task.finishCopy(listener);
    }

    /**
     * Finishes the copy by {@link #task task} even if
     * an error occurred.
     */
    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        task.finishCopy(listener);
    }

}
