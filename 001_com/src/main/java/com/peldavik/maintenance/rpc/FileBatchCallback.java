package com.peldavik.maintenance.rpc;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

import java.util.List;

/**
 * Receives a batch of files from the {@link FileRequestSink} of a {@link FileProcessingPool}:
 * registers each as being processed and hands it to the pool's listener. A null batch means the
 * source has no more files.
 */
class FileBatchCallback extends Callback<List<CorrectionEvent>, RPC.RPCHeader.ErrorResponse> {
    private final FileProcessingPool pool;

    FileBatchCallback(FileProcessingPool pool) {
        this.pool = pool;
    }

    @Override
    public void handle(List<CorrectionEvent> batch) {
        pool.requested = false;
        if (batch == null) {
            pool.sourceExhausted = true;
            return;
        }
        for (CorrectionEvent event : batch) {
            pool.markStarted(event.getSortKey());
            pool.listener.onCorrection(event);
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        pool.requested = false;
        pool.listener.handleError(error);
    }
}
