/*
 * Queued by enqueueSetting. On the executor thread it marks the cell active or inactive in the
 * owner stage's store and only then reports success to the callback with a null value. If
 * setCellActive throws, the callback is not reached.
 */
package com.peldavik.flease;

import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.Callback;

class SetCellActiveTask extends FleaseMessage {
    final ByteString cellId;
    final boolean active;
    final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
    final FleaseHandle owner;

    SetCellActiveTask(FleaseHandle owner, ByteString cellId, boolean active,
            Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        super(owner.stage);
        this.owner = owner;
        this.cellId = cellId;
        this.active = active;
        this.callback = callback;
    }

    @Override
    public void handle(FleaseStage stage) {
        stage.setCellActive(cellId, active);
        callback.onSuccess(null);
    }
}
