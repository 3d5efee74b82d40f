/*
 * Completes a replica set change's callback with success whether the query finished or failed. The
 * error response is not passed on, so a failed query never makes the change fail.
 */
package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ReplicaSetChangeCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

    final ReplicaSetChangeTask parent;
    final Callback callback;

    ReplicaSetChangeCallback(ReplicaSetChangeTask parent, Callback c) {
        super();
        this.parent = parent;
        this.callback = c;
    }

    @Override
    public void handle(Void ignored) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        callback.onSuccess(null);
    }
}
