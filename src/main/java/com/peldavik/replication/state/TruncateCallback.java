package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Ends the handling of an EPOCH_CHANGE entry that does not abut the local log, once a truncate has
 * finished. Both outcomes fail the wrapped callback with an IO error naming the device, the entry
 * and the local LSN. A completed truncate says the log was truncated and the fetch will retry. A
 * failed truncate appends the truncate error instead.
 */
class TruncateCallback extends Callback<Void, RPC.RPCHeader.ErrorResponse> {
    final StateFetchProcessor outer;
    final Callback callback;
    final LogEntry entry;
    final LogSequenceNumber localLsn;

    TruncateCallback(StateFetchProcessor outer,
                     Callback callback,
                     LogEntry entry,
                     LogSequenceNumber localLsn) {
        this.outer = outer;
        this.callback = callback;
        this.entry = entry;
        this.localLsn = localLsn;
    }

    @Override
    public void handle(Void v) {
        // Even a successful truncate is reported as a failure, because the entry was not applied
        // and the caller must fetch again.
        callback.onFailure(ErrorResponses.ioError("(d:"
                                                  + outer.deviceId + ")"
                                                  + "EPOCH_CHANGE not abutting: "
                                                  + entry.describe() + " local: " + localLsn + "."
                                                  + " Truncated log and will retry."));
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
        callback.onFailure(ErrorResponses.ioError("(d:"
                                                  + outer.deviceId + ")"
                                                  + " EPOCH_CHANGE not abutting: "
                                                  + entry.describe() + " local: " + localLsn + "."
                                                  + " Error during truncate: " + ErrorResponses.describe(errorResponse)));

    }
}
