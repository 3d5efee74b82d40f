package com.peldavik.db.replication.async;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.state.FetchResult;

/**
 * Hands the result of a checkpoint pull to the puller, unless the pull task was replaced or
 * cancelled meanwhile: then the result is stale and dropped.
 */
class OwnTasksFilter extends Callback<Object, Object> {
    final CheckpointPuller puller;
    final ReplicationSubscription subscription;
    final TerminableTask pullTask;

    OwnTasksFilter(CheckpointPuller puller, ReplicationSubscription subscription, TerminableTask pullTask) {
        this.puller = puller;
        this.subscription = subscription;
        this.pullTask = pullTask;
    }

    @Override
    public void handle(Object result) {
        // A cancelled pull task was replaced or given up. Its result is stale and must not reach
        // the puller.
        if (pullTask.isCancelRequested()) {
            return;
        }
        puller.handlePullResult(subscription, pullTask, (FetchResult) result);
    }

    @Override
    public void onError(Object error) {
        if (pullTask.isCancelRequested()) {
            return;
        }
        // The cast assumes errors here are always ErrorResponse. The puller gets the error only in
        // short text form.
        puller.handlePullFailure(subscription,
                TextFormat.shortDebugString((RPC.RPCHeader.ErrorResponse) error), false);
    }
}
