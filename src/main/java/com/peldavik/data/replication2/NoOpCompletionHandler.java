/*
 * A CompletionHandler that discards completions, results and errors alike;
 * CompletionHandler.getNoOp hands out one shared instance.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class NoOpCompletionHandler extends CompletionHandler {

    @Override
    public void handleCompletion(QuorumErrorState errorState,
            ExecutionPolicy policy) { }

    @Override
    public void deliver(Object o, ExecutionPolicy policy) { }

    @Override
    public void deliverError(ErrorResponse error, ExecutionPolicy policy) { }
}
