package com.peldavik.db.replication.async;

import com.peldavik.database.NamedTask;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Handles a source LSN the change stream reported: if the source is ahead of the last entry
 * processed here, the missing logs are pulled from it.
 */
class ReportSourceLsnTask extends NamedTask {
    final AsyncReplicator replicator;
    final LogSequenceNumber lsn;

    ReportSourceLsnTask(AsyncReplicator replicator, String name, LogSequenceNumber lsn) {
        super(name);
        this.replicator = replicator;
        this.lsn = lsn;
    }

    @Override
    public void run() {
        // Pulls only when the reported LSN is strictly newer. An equal or older LSN needs nothing.
        if (lsn.compareWith(replicator.getSourceLsn()) > 0) {
            replicator.pullSourceLogs();
        }
    }

    @Override
    public void onError(Object error) {
        // The failure is only logged. Nothing is retried from here.
        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%d) Could not handle source LSN %s of database %s: %s",
                replicator.database.getDeviceId(), lsn, replicator.database.getName(),
                ((RPC.RPCHeader.ErrorResponse) error).getErrorMessage());
    }
}
