package com.peldavik.data.replication2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * A stub handler which does nothing and ignores all results and errors.
 */
class NoOpResponseHandler extends AbstractCallback {

    /**
     * All three callbacks are empty, so any result or error passed to this handler is dropped
     * silently, with nothing logged.
     */
    @Override
    public void handleResult(ReplicaResults results, ExecutionPolicy context) {

    }

    @Override
    public void deliver(Object result, ExecutionPolicy context) {

    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy context) {

    }
}
