/*
 * Named task that runs StateFetcher.processLogs for a fetched state response. On error it logs the
 * failure, frees the response buffer and reports the failure to the callback.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.database2.Database;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LogProcessingTask extends NamedTask {
    final Database database;
    final StateResponse fetchState;
    final Callback callback;
    final String databaseName;
    final StateFetcher fetcher;

    LogProcessingTask(StateFetcher fetcher,
            String name,
            Database database,
            StateResponse fetchState,
            Callback callback,
            String databaseName) {
        super(name);
        this.fetcher = fetcher;
        this.database = database;
        this.fetchState = fetchState;
        this.callback = callback;
        this.databaseName = databaseName;
    }

    @Override
    public void run() {
        // Success and later reporting are left to processLogs and the callback it is given.
        fetcher.processLogs(database, fetchState, callback);

    }

    public void logAndFail(RPC.RPCHeader.ErrorResponse response) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Could not fetch checkpoint for database %s from d:%s: %s",
                fetcher.localDevice, databaseName, fetcher.request.getDevice(), response);
        // The response buffer goes back to the pool before the callback runs, so the callback must
        // not use fetchState.buffer.
        BufferPool.free(fetchState.buffer);
        callback.onFailure(response);
    }

    @Override
    public void onError(Object failure) {
        // The failure is cast to an ErrorResponse, so any other type throws ClassCastException.
        logAndFail((RPC.RPCHeader.ErrorResponse) failure);
    }
}
