package com.peldavik.b.f.replica;

import com.peldavik.database.NamedTask;
import com.peldavik.proto.RPC;

/**
 * Completes the entries of a written batch on the database's callback queue.
 */
class LogWriteCallback extends NamedTask {
    final LogStage logStage;
    final LogBatch batch;

    LogWriteCallback(LogStage logStage, String dbName, LogBatch batch) {
        super(dbName);
        this.logStage = logStage;
        this.batch = batch;
    }

    @Override
    public void run() {
        // A null error completes the batch as written; onError completes it with the queue's error
        // instead.
        batch.complete(null);
    }

    @Override
    public void onError(Object error) {
        batch.complete((RPC.RPCHeader.ErrorResponse) error);
    }
}
