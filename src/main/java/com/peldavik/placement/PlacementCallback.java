/*
 * Moves the owning ReplicaCorrectionTask, reached through its DeleteReplicaCallback, on to the
 * next correction after a placement step ends. Success and error take the same path, so one failed
 * step does not stop the rest of the list.
 */
package com.peldavik.placement;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class PlacementCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {

    PlacementCallback(final DeleteReplicaCallback outer) {
        this.outer = outer;
    }

    @Override
    public void handle(Void result) {
        outer.task.processNext();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        // Errors are ignored; the rest of the correction list is still processed.
        outer.task.processNext();
    }

    final DeleteReplicaCallback outer;
}
