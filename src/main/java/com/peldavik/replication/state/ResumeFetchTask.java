/*
 * Named by the database, so it runs on that database's shard of the queue. Run completes the
 * LogsCallback's inner callback with the stored result, and a queue error fails that same
 * callback.
 */
package com.peldavik.replication.state;

import com.peldavik.database.NamedTask;
import com.peldavik.proto.RPC;

/**
 * Hands a fetch result to the waiting callback under the database's shard lock.
 */
class ResumeFetchTask extends NamedTask {
    final LogsCallback logsCallback;
    final FetchResult result;

    ResumeFetchTask(LogsCallback logsCallback, String databaseName, FetchResult result) {
        super(databaseName);
        this.logsCallback = logsCallback;
        this.result = result;
    }

    @Override
    public void run() {
        logsCallback.callback.onSuccess(result);
    }

    @Override
    public void onError(Object error) {
        logsCallback.callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
