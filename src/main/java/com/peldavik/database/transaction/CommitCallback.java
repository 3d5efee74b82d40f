/*
 * Relays the replication outcome of a checkpoint commit to its IsolatedTransaction. On success or
 * on failure it ends the store's checkpoint before recording the LSN or the error, and that record
 * is the second delivery the transaction waits for.
 */
package com.peldavik.database.transaction;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CommitCallback extends Callback {
    final IsolatedTransaction outer;
    CommitCallback(IsolatedTransaction outer) {
        this.outer = outer;
    }

    public void handleCommitSuccess(LogSequenceNumber result) {
        outer.store.endCheckpoint();
        outer.setCheckpointResult(result, null);
    }

    public void handleCommitFailure(RPC.RPCHeader.ErrorResponse error) {
        outer.store.endCheckpoint();
        outer.setCheckpointResult(null, error);
    }

    /**
     * Untyped callback results are cast and forwarded to the matching handler.
     */
    @Override
    public void handle(Object result) {
        handleCommitSuccess((LogSequenceNumber) result);
    }

    @Override
    public void onError(Object error) {
        handleCommitFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
