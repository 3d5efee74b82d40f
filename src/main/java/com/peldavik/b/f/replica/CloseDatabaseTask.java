/*
 * Closes a database's replica log state and then its log files, and reports the outcome to a
 * callback. LogStage.shutdown queues it on the database through appendEntry, so it runs in order
 * with that database's other queued work.
 */
package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
     * Closes the log of a database and its log files.
     */
    class CloseDatabaseTask extends NamedTask {

        final LogStage logStage;
        final ReplicaLogState databaseLog;

        final Callback callback;

        CloseDatabaseTask(LogStage logStage, String dbName, ReplicaLogState databaseLog, Callback callback) {
            super(dbName);

            this.logStage = logStage;

            this.databaseLog = databaseLog;

            this.callback = callback;
        }

        @Override
        public void run() {
            assert !isReadOnly();

            // The in-memory log state is closed before the files. Only a failure while closing the
            // files reaches the callback, as the ErrorResponse carried by the
            // ErrorResponseException.
            databaseLog.close();

            try {
                logStage.dbManager.closeDatabaseLogs(databaseLog.getDatabaseName());

                callback.onSuccess(null);
            } catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
            }
        }

        public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse) {
            callback.onFailure(errorResponse);
        }

        @Override
        public void onError(Object error) {
            // The error must be an ErrorResponse; any other type makes this cast throw
            // ClassCastException.
            deliverError((RPC.RPCHeader.ErrorResponse) error);
        }
    }
