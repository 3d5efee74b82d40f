/*
 * Runs applyFetchedState for a fetched state when the shard locker executes the task under the
 * database name. If the task is failed instead, it frees the state's buffer and passes the error
 * to the caller.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StateFetchRetryTask extends NamedTask {
    final FetchedState state;
    final StateFetchCallback parent;


    StateFetchRetryTask(StateFetchCallback parent, String target, FetchedState fetched) {
        super(target);
        this.parent = parent;
        this.state = fetched;
    }

    @Override
    public void run() {
        parent.owner.applyFetchedState(parent.target, state, parent.subscription, parent.queue, parent.responseCallback, parent.cancellation);
    }

    public void onFailure(RPC.RPCHeader.ErrorResponse cause) {
        BufferPool.free(state.buffer);
        parent.responseCallback.onFailure(cause);
    }

    @Override
    public void onError(Object cause) {
        // Expects an ErrorResponse; any other cause type throws ClassCastException.
        onFailure((RPC.RPCHeader.ErrorResponse) cause);
    }
}
