/*
 * Turns the outcome of an RPC that advances a replica set's log sequence number into the caller's
 * untyped callback. A success becomes onSuccess(null), and an error response goes to the request
 * context's replication error handling.
 */
package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;

/**
 * Same shape as DatabaseLsnCallback, but takes the database name from the replica set state.
 */
class ReplicaSetLsnCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final  Callback callback;
    final  ReplicaSetState state;;
    final LogSequenceNumber lsn;
    final   RequestContext context;
    ReplicaSetLsnCallback(RequestContext context,Callback callback, ReplicaSetState state, LogSequenceNumber lsn) {
        this.context = context;
        this.callback = callback;
        this.state = state;
        this.lsn = lsn;
    }

    @Override
    public void handle(Void result) {
        callback.onSuccess(null);
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse result) {
        // The error context is the database name held by the state and the LSN's text form.
        context.handleReplicationError(result,state.getDatabaseName(),lsn.toString(),callback);
    }
}
