package com.peldavik.b.f.replica;

import com.peldavik.database.NamedTask;
import com.peldavik.proto.RPC;

/**
 * Appends one sealed batch to the database's log file on a log writer thread.
 */
class AppendTask extends NamedTask {
    final TransactionLogManager logManager;
    final LogBatch logBatch;

    AppendTask(TransactionLogManager logManager, String db, LogBatch logBatch) {
        super(db);
        this.logManager = logManager;
        this.logBatch = logBatch;
    }

    @Override
    public void run() {
        // Runs the whole append on this thread.
        new AppendBatch(logManager, getTaskName(), logBatch).complete();
    }

    @Override
    public void onError(Object error) {
        // Hands the executor's failure to the batch; the cast requires it to be an RPC
        // ErrorResponse.
        logBatch.onWriteError((RPC.RPCHeader.ErrorResponse) error);
    }
}
