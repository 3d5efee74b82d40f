/*
 * Receives the outcome of the getState RPC issued by fetchMissingState and moves it onto the shard
 * of the request's database. A null state completes the caller at once with an ok result and no
 * LSN. A non-null state is wrapped in a StateFetchRetryTask and handed to the shard locker, which
 * leads to applyFetchedState. Errors pass straight through to the caller's callback.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.replication.state.FetchResult;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class StateFetchCallback extends Callback {
    final Callback responseCallback;
    final ShardLocker queue;
    final ChunkRequest target;
    final ReplicationSubscription subscription;
    final CancellableTask cancellation;
    final ReplicationStateFetcher owner;

    StateFetchCallback(ReplicationStateFetcher owner,
                               Callback responseCallback, ShardLocker queue,
                               ChunkRequest target,
                               ReplicationSubscription subscription,
                               CancellableTask cancellation) {
        this.owner = owner;

        this.responseCallback = responseCallback;
        this.queue = queue;
        this.target = target;
        this.subscription = subscription;
        this.cancellation = cancellation;
    }

    /**
     * Null means there is no state to apply, so no shard work is queued.
     */
    public void onStateFetched(FetchedState state) {
        if (state == null) {
            responseCallback.onSuccess(FetchResult.okResult(null));
        } else {
            queue.lockShard(new StateFetchRetryTask(this, target.getDatabaseName(),
                    state));
        }
    }

    public void onStateFetchFailed(RPC.RPCHeader.ErrorResponse errorResponse) {
        responseCallback.onFailure(errorResponse);
    }

    @Override
    public void handle(Object response) {
        // The cast throws ClassCastException for anything other than a FetchedState or null.
        onStateFetched((FetchedState) response);
    }

    @Override
    public void onError(Object cause) {
        onStateFetchFailed((RPC.RPCHeader.ErrorResponse) cause);
    }
}
