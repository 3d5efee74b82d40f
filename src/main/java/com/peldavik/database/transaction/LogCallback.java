package com.peldavik.database.transaction;

import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Receives the log commit of an isolated transaction's update entry, ends the write the
 * transaction tracked for it and passes on the LSN the entry was logged at as the commit result.
 */
class LogCallback extends Callback {
    final IsolatedTransaction outer;
    final UpdateLogEntry entry;

    LogCallback(IsolatedTransaction outer, UpdateLogEntry entry) {
        this.outer = outer;
        this.entry = entry;
    }

    @Override
    public void handle(Object result) {
        // the write the transaction began tracking when it submitted the entry has ended
        outer.store.getReplicaSetTracker().endWrite();
        outer.setCommitResult(entry.getLsn(), null);
    }

    @Override
    public void onError(Object error) {
        // The tracked write ends on failure too, so it is ended whichever way the commit goes.
        outer.store.getReplicaSetTracker().endWrite();
        // The commit result then carries no LSN, only the error cast to ErrorResponse.
        outer.setCommitResult(null, (ErrorResponse) error);
    }
}
