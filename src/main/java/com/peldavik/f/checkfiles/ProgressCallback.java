package com.peldavik.f.checkfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Takes a file that its {@link CheckFilesTask} is done with: the file leaves the files in progress
 * and the task's cursor moves to the oldest file still pending.
 */
class ProgressCallback extends Callback<VolumeRef, RPCHeader.ErrorResponse> {

    /** Enclosing {@link CheckFilesTask} instance */
    final CheckFilesTask owner;
    final CursorMaintenanceTask taskContext;

    ProgressCallback(CheckFilesTask owner, CursorMaintenanceTask taskContext) {
        this.owner = owner;
        this.taskContext = taskContext;
    }

    @Override
    public void handle(VolumeRef volume) {
        // The owner removes the file from the files in progress. The cursor moves no further than
        // the oldest file still pending.
        owner.recordCheckedFile(volume);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        owner.handleError(response);
    }
}
