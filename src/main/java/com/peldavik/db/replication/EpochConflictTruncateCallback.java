/*
 * Finishes a log truncation started after an EPOCH_CHANGE entry conflicted with the local log.
 * Either way, the caller's callback fails with an I/O error that names the local device, the
 * conflicting entry and the local LSN.
 */
package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

class EpochConflictTruncateCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final  Callback callback;
    final  LogEntry log;
    final   LogSequenceNumber localLsn;
    final   RequestContext context;
    EpochConflictTruncateCallback(RequestContext context,Callback callback, LogEntry log, LogSequenceNumber localLsn) {
        this.context = context;
        this.callback = callback;
        this.log = log;
        this.localLsn = localLsn;
    }

    @Override
    public void handle(Void result) {
        // A successful truncate still fails the request; the message says the log was truncated,
        // so the operation can be retried.
        callback.onFailure(ErrorResponses.ioError("(d:"+context.localId+")"+"EPOCH_CHANGE conflicting: "+log.describe()+" local: "+localLsn+". Truncated log and will retry."));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse result) {
        callback.onFailure(ErrorResponses.ioError("(d:"+context.localId+") EPOCH_CHANGE conflicting: "+log.describe()+" local: "+localLsn+". Error during truncate: "+ErrorResponses.describe(result)));
    }
}
