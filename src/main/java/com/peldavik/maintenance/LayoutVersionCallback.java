package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Comparator;

/**
 * Starts the scan in the order of the volume's file id index: from metadata layout 7 on its keys
 * compare as unsigned values, before that as signed ones.
 */
class LayoutVersionCallback extends Callback<Number, ErrorResponse> {
    private static final Comparator<Long> UNSIGNED_ORDER = Long::compareUnsigned;

    final VolumeScanTask task;

    LayoutVersionCallback(VolumeScanTask task) {
        this.task = task;
    }

    @Override
    public void handle(Number layoutVersion) {
        // Null keeps the iteration's default order, which is signed per the class comment, for
        // layouts before 7.
        task.startIteration(MetadataLayout.supportsIndexV7(layoutVersion.intValue()) ? UNSIGNED_ORDER : null);
    }

    @Override
    public void onError(ErrorResponse error) {
        // If the layout version cannot be read, the error goes to the task and the scan is never
        // started.
        task.reportError(error);
    }
}
