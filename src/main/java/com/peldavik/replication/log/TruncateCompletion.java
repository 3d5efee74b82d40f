/*
 * Completion task for a log truncate; its fields carry the applier, database, names, cut-off LSN
 * and the caller's callback into the queued run. On success it logs the truncation and completes
 * the callback with null. On an error it hands the error and the callback to the applier's
 * failTruncate, and does not complete the callback itself.
 */
package com.peldavik.replication.log;

import com.peldavik.database2.Database;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ErrorAwareRunnable;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;

/**
 * Runs on the log's queue once {@link LogApplier#truncateLog} has cut the log after the cut-off
 * LSN; a failed truncate fails the database.
 */
class TruncateCompletion extends ErrorAwareRunnable {
    final LogApplier applier;
    final Database database;
    final String dbName;
    final LogSequenceNumber cutoffLsn;
    final Callback completion;

    TruncateCompletion(LogApplier applier, Database database, String dbName, LogSequenceNumber cutoffLsn,
            Callback completion) {
        this.applier = applier;
        this.database = database;
        this.dbName = dbName;
        this.cutoffLsn = cutoffLsn;
        this.completion = completion;
    }

    @Override
    public void run() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Truncated log of database %s after LSN %s.",
                applier.databaseName, dbName, cutoffLsn);
        completion.onSuccess(null);
    }

    @Override
    public void onError(Object error) {
        // The cast assumes the queue reports an ErrorResponse here; any other error type would
        // throw ClassCastException.
        applier.failTruncate(database, (RPC.RPCHeader.ErrorResponse) error, completion);
    }
}
