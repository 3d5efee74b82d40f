package com.peldavik.maintenance.rpc;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

import java.util.List;

/**
 * Receives a batch of files from the {@link FileRequestSink} of a {@link FileProcessingPool}:
 * registers each as being processed and hands it to the pool's listener. A null (or empty) batch
 * means the source has no more files; once none is in progress either, the listener is told to
 * finish. (The pool asks again each time a file finishes below its watermark.)
 */
class FileBatchCallback extends Callback<List<CorrectionEvent>, RPC.RPCHeader.ErrorResponse> {
    private final FileProcessingPool pool;

    FileBatchCallback(FileProcessingPool pool) {
        this.pool = pool;
    }

    @Override
    public void handle(List<CorrectionEvent> batch) {
        // This is cleared first, so the pool may request again even from within the listener calls
        // below.
        pool.requested = false;
        if (batch == null || batch.isEmpty()) {
            pool.sourceExhausted = true;
            final boolean idle;
            // The set of files in progress is read under the pool's lock.
            synchronized (pool) {
                idle = pool.processing.isEmpty();
            }
            if (idle) {
                pool.listener.finish();
            }
            return;
        }
        for (CorrectionEvent event : batch) {
            // The file is marked as started before the listener sees it, so it counts as in
            // progress even if the listener finishes it at once.
            pool.markStarted(event.getSortKey());
            pool.listener.onCorrection(event);
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        pool.requested = false;
        // A failed fetch does not set sourceExhausted; the listener decides what follows.
        pool.listener.handleError(error);
    }
}
