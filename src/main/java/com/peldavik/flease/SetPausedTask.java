/*
 * Queued by enqueueToggle. On the executor thread it passes the pause flag to the stage's
 * setAcceptorsPaused, which clears the store's cells with it. Success is reported to the callback
 * only after that step.
 */
package com.peldavik.flease;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;

class SetPausedTask extends FleaseMessage {
    final boolean paused;
    final Callback<Void, RPC.RPCHeader.ErrorResponse> callback;
    final FleaseHandle owner;

    SetPausedTask(FleaseHandle owner, boolean paused, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        super(owner.stage);
        this.owner = owner;
        this.paused = paused;
        this.callback = callback;

    }

    @Override
    public void handle(FleaseStage stage) {
        stage.setAcceptorsPaused(paused);
        callback.onSuccess(null);
    }
}
