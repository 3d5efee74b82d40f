package com.peldavik.f.checkfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * The {@link CheckFilesCallback} forwards the result of file processing to the
 * {@link CheckFilesTask} of its {@link FileCheckCallback}.
 */
class CheckFilesCallback extends Callback<VolumeRef, RPCHeader.ErrorResponse> {

    /** Enclosing {@link FileCheckCallback} instance */
    final FileCheckCallback owner;

    /** Creates instance of {@link CheckFilesCallback} for a given {@link FileCheckCallback}. */
    CheckFilesCallback(FileCheckCallback owner) {
        this.owner = owner;
    }

    @Override
    public void handle(VolumeRef volume) {
        // Each file delivered by processing is passed on to the owning task's check.
        owner.owner.checkFile(volume);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        // Errors are not handled here; the task decides whether to abandon or fail.
        owner.owner.handleError(response);
    }
}
