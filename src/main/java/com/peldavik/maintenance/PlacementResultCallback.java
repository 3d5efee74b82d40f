/*
 * Records how one file's placement run ended by storing a text in the owning enforcer under the
 * pending key. On success the stored text is the task state's status message. If that message is
 * null, the status's string form is stored instead. On error the failure is logged at info level
 * with the file, and a text prefixed "File enforce placement failed: " is stored.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.placement.FileTaskState;
import com.peldavik.proto.RPC;

/**
 * Stores the outcome of the placement run of one file under its key, where the file's placement
 * status is read from.
 */
class PlacementResultCallback extends Callback<FileTaskState, RPC.RPCHeader.ErrorResponse> {
    private final FilePlacementEnforcer owner;
    private final ByteString pendingKey;
    private final VolumeRef file;

    PlacementResultCallback(FilePlacementEnforcer owner, ByteString pendingKey, VolumeRef file) {
        this.owner = owner;
        this.pendingKey = pendingKey;
        this.file = file;
    }

    @Override
    public void handle(FileTaskState state) {
        owner.storeResult(pendingKey, state.getStatusMessage() != null
            ? state.getStatusMessage() : String.valueOf(state.getStatus()));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "enforcing the placement of %s failed: %s", file, error.getErrorMessage());
        owner.storeResult(pendingKey, "File enforce placement failed: " + error.getErrorMessage());
    }
}
