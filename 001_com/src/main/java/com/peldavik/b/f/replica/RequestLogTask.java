package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;

/**
 * Appends a sealed batch to the database's log file, on the database's queue so batches are
 * written in LSN order.
 */
class RequestLogTask extends ReplicaTask {
    final TransactionLogManager logManager;
    final String db;
    final LogBatch logBatch;

    RequestLogTask(TransactionLogManager logManager, String db, String dbName, LogBatch logBatch) {
        super(logBatch.getRecordStorage());
        this.logManager = logManager;
        this.db = db;
        this.logBatch = logBatch;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void execute() {
        new AppendBatch(logManager, db, logBatch).complete();
    }

    @Override
    public void onError(Object error) {
        logBatch.onWriteError((RPC.RPCHeader.ErrorResponse) error);
    }
}
