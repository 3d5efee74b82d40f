/*
 * Callback used while pulling state. A fetched result is handed to the shard locker as a
 * ResumeFetchTask for the database, and a failure goes straight to the wrapped callback.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.database2.Database;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LogsCallback extends Callback {

    final Database database;
    final Callback callback;

    final StateFetcher fetcher;

    LogsCallback(StateFetcher fetcher, Database database,
            Callback callback) {
        this.fetcher = fetcher;
        this.database = database;
        this.callback = callback;

    }

    public void onFetched(FetchResult result) {

        // The result is not processed on the calling thread. It is passed to the shard locker
        // inside a task that carries the database name.
        fetcher.shardLocker.lockShard(new ResumeFetchTask(this, database.getName(), result));
    }

    public void onFailure(RPC.RPCHeader.ErrorResponse response) {
        callback.onFailure(response);
    }

    @Override
    public void handle(Object result) {
        onFetched((FetchResult) result);
    }

    @Override
    public void onError(Object failure) {
        onFailure((RPC.RPCHeader.ErrorResponse) failure);
    }

}
