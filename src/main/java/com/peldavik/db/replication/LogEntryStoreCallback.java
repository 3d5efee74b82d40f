/*
 * Relays the result of storing one log entry. On success the caller's callback gets null. On
 * error, the request context handles the error response, given the entry's database id, its
 * description and the caller's callback.
 */
package com.peldavik.db.replication;

import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class LogEntryStoreCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final  Callback callback;
    final  LogEntry log;;
    final   RequestContext context;
    LogEntryStoreCallback(RequestContext context, Callback callback, LogEntry log) {
        this.context = context;
        this.callback = callback;
        this.log = log;
    }

    @Override
    public void handle(Void result) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse result) {
        context.handleReplicationError(result,log.getDatabaseId(),log.describe(),callback);
    }
}
