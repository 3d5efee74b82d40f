/*
 * LogStage.onBatchComplete hands this callback to the replica set refresh. It frees the batch
 * whether replication succeeds or fails, so the batch is released once that refresh reports back.
 */
package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class FreeBatchCallback extends Callback {

        final LogBatch batch;

        final LogStage logStage;

        FreeBatchCallback(LogStage logStage, LogBatch batch) {
            super();

            this.logStage = logStage;

            this.batch = batch;
        }

        public void onBatchReplicated(Void result) {
            batch.free();
        }

        public void onReplicationFailed(RPC.RPCHeader.ErrorResponse errorResponse) {
            batch.free();
        }

        @Override
        public void handle(Object result) {
            // Both outcomes arrive through handle and onError, and each one ends in batch.free().
            onBatchReplicated((Void) result);
        }

        @Override
        public void onError(Object error) {
            onReplicationFailed((RPC.RPCHeader.ErrorResponse) error);
        }
    }
