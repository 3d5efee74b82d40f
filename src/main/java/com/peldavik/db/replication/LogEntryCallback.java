/*
 * Passes a replication RPC's outcome for one log entry to the caller's callback. Success reports
 * null, while an error goes to the request context with the entry's database id, its description
 * and the same callback.
 */
package com.peldavik.db.replication;

import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class LogEntryCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final  Callback callback;
    final  LogEntry log;;
    final   RequestContext context;
    LogEntryCallback(RequestContext context,Callback callback, LogEntry log) {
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
