/*
 * Completion handler for one mirrored log entry. On success it deletes the pending files from the
 * mirror sink under the transaction's volume name. Only for the batch's last entry does it then
 * push that entry's LSN to the LSN updater and report success. Any error response goes straight to
 * the batch callback's failure path.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.List;

class EntryCallback extends Callback {

    final List pendingEntries;
    final MirrorEntryTransaction outer;

    EntryCallback(MirrorEntryTransaction outer, List pendingEntries) {
        this.outer = outer;
        this.pendingEntries = pendingEntries;
    }

    public void onResult(LogSequenceNumber lastInsertedLogEntry) {
        if (!pendingEntries.isEmpty()) {
            outer.applier.mirrorSink.deleteFiles(outer.volumeName, pendingEntries);
        }

        if (outer.isLast) {
            outer.applier.lsnUpdater.updateLsn(outer.entry.getLsn());
            outer.callback.onSuccess(null);
        }
    }

    public void onErrorResponse(
            RPC.RPCHeader.ErrorResponse error) {
        outer.callback.onFailure(error);
    }

    /**
     * The casts assume that results are LogSequenceNumber and errors are ErrorResponse.
     */
    @Override
    public void handle(Object result) {
        onResult((LogSequenceNumber) result);
    }

    @Override
    public void onError(Object error) {
        onErrorResponse((RPC.RPCHeader.ErrorResponse) error);
    }
}
