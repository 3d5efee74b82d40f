package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Deletes the log files of a database that are no longer needed once everything up to the given
 * LSN is in a checkpoint, as far as its retention settings allow.
 */
class PurgeLogsTask extends ReplicaTask {
    final LogStage logStage;
    final ReplicaLogState databaseLog;
    final LogSequenceNumber loggedToLsn;
    final Callback callback;

    PurgeLogsTask(LogStage logStage, ReplicaLogState databaseLog, ReplicaLogState db,
            LogSequenceNumber loggedToLsn, Callback callback) {
        super(databaseLog);
        this.logStage = logStage;
        this.databaseLog = db;
        this.loggedToLsn = loggedToLsn;
        this.callback = callback;
    }

    @Override
    public boolean isReadOnly() {
        // Not read-only: the task deletes log files of the database.
        return false;
    }

    @Override
    public void execute() {
        try {
            // The manager picks the files to delete from the database's retention configuration
            // and loggedToLsn.
            logStage.dbManager.purgeObsoleteLogs(databaseLog.getDatabaseName(),
                    databaseLog.getConfiguration(), loggedToLsn);
        } catch (ErrorResponseException e) {
            // A failed purge goes to the callback and is not retried here.
            callback.onFailure(e.getErrorResponse());
            return;
        }
        callback.onSuccess(null);
    }

    @Override
    public void onError(Object error) {
        callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
