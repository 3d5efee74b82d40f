/*
 * Carries a GetState response and its log buffer onto the database's shard. Run wraps them as a
 * StateResponse and passes it to the fetcher's applyResponse together with the waiting callback.
 */
package com.peldavik.replication.state;

import com.peldavik.database.NamedTask;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;

/**
 * Processes a getState() reply under the database's shard lock.
 */
class StateResponseTask extends NamedTask {
    final StateRpcCallback rpcCallback;
    final DBREPLICATION.GetStateResponse response;
    final ReusableBuffer buffer;

    StateResponseTask(StateRpcCallback rpcCallback, String databaseName,
            DBREPLICATION.GetStateResponse response, ReusableBuffer buffer) {
        super(databaseName);
        this.rpcCallback = rpcCallback;
        this.response = response;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        // The buffer moves to the fetcher inside the StateResponse, so this path does not free it.
        rpcCallback.fetcher.applyResponse(new StateResponse(response, buffer), rpcCallback.callback);
    }

    @Override
    public void onError(Object error) {
        // The reply never reached the fetcher, so its buffer is released here.
        BufferPool.free(buffer);
        rpcCallback.callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
