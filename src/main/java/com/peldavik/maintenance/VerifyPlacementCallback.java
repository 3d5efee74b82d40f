package com.peldavik.maintenance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Receives the file as the metadata service found it when verifying its placement, and runs the
 * placement enforcer on it; a failed verification is stored as the file's result.
 */
class VerifyPlacementCallback extends Callback<VolumeRef, RPC.RPCHeader.ErrorResponse> {
    private final PlacementRunnable run;

    VerifyPlacementCallback(PlacementRunnable run) {
        this.run = run;
    }

    @Override
    public void handle(VolumeRef file) {
        // The file handed over is the one the metadata service returned at verification, and
        // placement runs for the key the runnable carries.
        run.owner.runPlacement(run.key, file);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // After a failed verification only this message is stored as the file's result; placement
        // does not run for the key.
        run.owner.storeResult(run.key, "File enforce placement failed: " + error.getErrorMessage());
    }
}
