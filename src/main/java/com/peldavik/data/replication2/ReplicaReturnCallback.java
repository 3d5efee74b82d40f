/*
 * Relays the outcome of returning a file's flease cell to the parent handler's callback. Success
 * passes the Void result through, which can only be null, and a FleaseError becomes an internal
 * error response naming it.
 */
package com.peldavik.data.replication2;

import com.peldavik.flease.error.FleaseError;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.rpc.ErrorResponses;

class ReplicaReturnCallback extends Callback<Void, FleaseError> {

    final ReplicaReturnHandler parent;

    ReplicaReturnCallback(ReplicaReturnHandler parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void handle(Void ignored) {
        parent.callback.onSuccess(ignored);
    }

    @Override
    public void onError(FleaseError error) {
        parent.callback.onFailure(ErrorResponses
                .internalError("Open file flease cell could not be returned: " + error));
    }
}
