/*
 * Hands the result of the replication RPC for a log batch back to that batch. Each path stops the
 * latency timer first, so the histogram records the RPC time rather than the batch's follow-up
 * work.
 */
package com.peldavik.db.replication;

import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.proto.RPC;

/**
 * Completes a replicated batch: the timer is stopped on both paths before the batch is notified.
 */
class ReplicateBatchCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final  HistogramTimer timer;
    final  LogBatch batch;;
    final   ReplicationManager manager;
    ReplicateBatchCallback( ReplicationManager manager,HistogramTimer timer, LogBatch batch) {
        this.manager = manager;
        this.timer = timer;
        this.batch = batch;
    }

    @Override
    public void handle(Void result) {
        timer.stop();
        // Only the success path marks every entry's trace as done; the error path passes the
        // response straight to the batch.
        batch.traceAll("DB:replicate:done");
        batch.onReplicationSuccess();
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse result) {
        timer.stop();
        batch.onReplicationError(result);
    }
}
