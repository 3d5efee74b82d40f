package com.peldavik.f.checkfiles;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.maintenance.VolumeRef;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Once the error of a checked file is cleared, the file is done for its {@link CheckFilesTask}.
 */
class FileLookupCallback extends Callback<Object, RPCHeader.ErrorResponse> {

    /** Enclosing {@link CheckFilesTask} instance */
    final CheckFilesTask owner;
    final VolumeRef volume;

    FileLookupCallback(CheckFilesTask owner, VolumeRef volume) {
        this.owner = owner;
        this.volume = volume;
    }

    @Override
    public void handle(Object result) {
        // The lookup's result is unused. Only the file is reported to the task callback as done.
        owner.taskCallback.onSuccess(volume);
    }

    @Override
    public void onError(RPCHeader.ErrorResponse response) {
        owner.handleError(response);
    }
}
