/*
 * Cuts a database's open log file off after the given LSN on the database's queue and reports to
 * the callback: null on success, or the error response from the truncation or from onError.
 */
package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Cuts the open log file of a database off right after the entry with the given LSN, on the
 * database's queue.
 */
class TruncateLogTask extends ReplicaTask {
    final LogStage logStage;
    final LogFile logFile;
    final String dbName;
    final LogSequenceNumber lastLsn;
    final Callback callback;

    TruncateLogTask(LogStage logStage, ReplicaLogState databaseLog, LogFile logFile, String dbName,
            LogSequenceNumber lastLsn, Callback callback) {
        // Only databaseLog picks the queue; the file and name to cut are passed on separately.
        super(databaseLog);
        this.logStage = logStage;
        this.logFile = logFile;
        this.dbName = dbName;
        this.lastLsn = lastLsn;
        this.callback = callback;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void execute() {
        try {
            logStage.dbManager.truncateLog(logFile, dbName, lastLsn);
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            // The return keeps onSuccess from also firing after a failure.
            return;
        }
        callback.onSuccess(null);
    }

    @Override
    public void onError(Object error) {
        callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
