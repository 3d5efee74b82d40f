package com.peldavik.replication.state;

import com.peldavik.database2.Database;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Continues a state fetch once the database has been rebuilt from the newly synced checkpoint.
 */
class SyncCallback extends Callback<Object, RPC.RPCHeader.ErrorResponse> {
    final StateFetcher fetcher;
    final StateResponse fetched;
    final Database database;
    final String databaseName;
    final CheckpointSyncContext context;
    final CheckpointRange checkpoints;
    final Callback callback;

    SyncCallback(StateFetcher fetcher, StateResponse fetched, Database database, String databaseName,
            CheckpointSyncContext context, CheckpointRange checkpoints, Callback callback) {
        this.fetcher = fetcher;
        this.fetched = fetched;
        this.database = database;
        this.databaseName = databaseName;
        this.context = context;
        this.checkpoints = checkpoints;
        this.callback = callback;
    }

    @Override
    public void handle(Object result) {
        fetcher.finishCheckpointSync(fetched, database, databaseName, context, checkpoints, callback);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        // The fetched logs are not applied, so their buffer is released here.
        BufferPool.free(fetched.buffer);
        callback.onFailure(error);
    }
}
