/*
 * Relays the outcome of giving up a file's flease cell to the parent handler's callback. Success
 * reports false, and a FleaseError becomes an internal error response that carries the error text.
 */
package com.peldavik.data.replication2;

import com.peldavik.flease.error.FleaseError;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.ErrorResponses;

class ReplicaGiveUpCallback extends Callback<Void, FleaseError> {

    final ReplicaGiveUpHandler parent;

    ReplicaGiveUpCallback(ReplicaGiveUpHandler parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void handle(Void ignored) {
        parent.callback.onSuccess(false);
    }

    @Override
    public void onError(FleaseError error) {
        parent.callback.onFailure(ErrorResponses
                .internalError("Open file flease cell could not be given up: " + error));
    }
}
