/*
 * Receives the outcome of each FileLayoutConverter and turns it into progress counts, then hands
 * the file back to ConvertFilesTask so the cursor can advance, while errors go to the task's
 * handleError.
 */
package com.peldavik.f.convertfiles;

import com.peldavik.proto.RPC;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Called once for each file, updates the progress counters and releases the file from the pool.
 */
class ConvertStepCallback extends Callback<ConversionState, RPC.RPCHeader.ErrorResponse> {

    final CursorMaintenanceTask context;

    final ConvertFilesTask parent;

    ConvertStepCallback(ConvertFilesTask parent, CursorMaintenanceTask context) {
        this.parent = parent;
        this.context = context;
    }

    @Override
    public void handle(ConversionState state) {
        ((FileProgressRecorder) context.getProgressTracker()).incrementFilesProcessed();
        if (state.isConverted()) {
            ((FileProgressRecorder) context.getProgressTracker()).incrementFilesCorrected();
        }
        // Failed, lost and vanished files also arrive here through onSuccess, so each of them
        // leaves the pool too.
        parent.onFileConverted(state.getFile());
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // Reached for INVALID_PROC_ID and failed metadata updates, and the file is then not marked
        // finished.
        parent.handleError(error);
    }
}
