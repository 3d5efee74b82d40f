/*
 * Finishes a segment placement once the request that clears catch-up markers returns, passing the
 * owning placer's status to its callback whether that request succeeded or failed.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CatchUpMarkerCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final SegmentPlacer owner;

    CatchUpMarkerCallback(SegmentPlacer owner) {
        this.owner = owner;
    }

    @Override
    public void handle(Void response) {
        owner.callback.onSuccess(owner.state);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // A failure here is only logged at debug level and still reported through onSuccess, so
        // the segment outcome rests on the earlier repair steps.
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "Removing the catch up required marker failed, because %s / %s",
                error.getErrorType(), error.getErrorMessage());

        // no big issue, proceed.
        owner.callback.onSuccess(owner.state);
    }
}
