/*
 * Passes a replication RPC's outcome for one database position to the caller's callback. Success
 * reports null. An error goes to the request context, with the database name and the LSN text as
 * its description, so the context decides what the caller sees.
 */
package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

class DatabaseLsnCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final  Callback callback;
    final  String databaseName;;
    final   RequestContext context;
    final LogSequenceNumber lsn;
    DatabaseLsnCallback(RequestContext context,Callback callback,String databaseName, LogSequenceNumber lsn) {
        this.context = context;
        this.callback = callback;
        this.databaseName = databaseName;
        this.lsn = lsn;
    }

    @Override
    public void handle(Void result) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse result) {
        context.handleReplicationError(result,databaseName,lsn.toString(),callback);
    }
}
