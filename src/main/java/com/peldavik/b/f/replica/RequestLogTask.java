package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;

/**
 * Hands a sealed batch to the log writer pool, from the database's queue so batches are written
 * in LSN order.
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
        // Not read-only: the hand-off keeps the queue's order, which keeps batches in LSN order.
        return false;
    }

    @Override
    public void execute() {
        // The write itself runs on the database's shard of the log writer pool: its one queue (a
        // queue acquired per batch would let two batches be written out of LSN order).
        logBatch.getRecordStorage().appendEntry(new AppendTask(logManager, db, logBatch));
    }

    @Override
    public void onError(Object error) {
        // An error before the batch reached the writer pool counts as a failed write of the batch.
        logBatch.onWriteError((RPC.RPCHeader.ErrorResponse) error);
    }
}
