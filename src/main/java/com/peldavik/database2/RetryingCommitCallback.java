/*
 * A commit callback that applies the log entry to the database once the commit succeeds, and
 * acknowledges success only after that. If applying throws ErrorResponseException, that error
 * response is acknowledged instead. handle takes the same path, and onError passes the error
 * directly to ackError.
 */
package com.peldavik.database2;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class RetryingCommitCallback extends CommitCallback {
    RetryingCommitCallback(String databaseName, Database database,
                           LogEntry logEntry, Callback ackCallback) {
        super(databaseName, database, logEntry, ackCallback);
    }

    @Override
    public void ackSuccess(final Void result) {
        try {
            // The null replay state is passed explicitly on this path.
            database.applyLogEntry(logEntry, (LogReplayState)null);
            super.ackSuccess(null);
        } catch (ErrorResponseException ex) {
            super.ackError(ex.getErrorResponse());
        }
    }

    @Override
    public void handle(final Object result) {
        this.ackSuccess((Void) result);
    }

    @Override
    public void onError(final Object error) {
        super.ackError((RPC.RPCHeader.ErrorResponse) error);
    }
}
