/*
 * LogStage.append queues this task on the database's ReplicaLogState. When the task runs, it
 * assigns the entry's LSN through sequenceEntry and adds the entry to the current batch. On any
 * failure, inside the task or delivered to it, the entry is freed and LogStage.reportWriteError
 * reports the error.
 */
package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;
import com.peldavik.db.checkpoint.SegmentLayout;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ProcessEntryTask extends ReplicaTask {
    final LogStage logStage;

    final ReplicaLogState databaseLog;

    final LogEntry entry;

    final Callback callback;

    final ReplicaSet replicaSet;


    ProcessEntryTask(LogStage logStage, ReplicaLogState databaseLog, ReplicaLogState db,
            LogEntry entry, ReplicaSet replicaSet,
            Callback callback) {
        super(db);

        this.logStage = logStage;

        this.databaseLog = db;

        this.entry = entry;

        this.replicaSet = replicaSet;

        this.callback = callback;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void execute() {
        SegmentLayout segmentLayout = null;

        try {
            databaseLog.counters.enter();

            // A non-null replica set means the entry is replicated asynchronously, which makes
            // sequenceEntry check checkCanIssueLsn first.
            segmentLayout =
                    logStage.sequenceEntry(databaseLog, entry, replicaSet != null);

            databaseLog.getBatch().append(entry, segmentLayout, replicaSet, callback);
        } catch (ErrorResponseException e) {
            entry.free();
            logStage.reportWriteError(entry.getDatabaseId(), e.getErrorResponse(), callback);
        } finally {
            // Always balances the enter above, even after an error.
            databaseLog.counters.exit();
        }
    }

    public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse)  {
        // The entry is freed here too, because a task that fails without running never reaches the
        // free in execute().
        entry.free();

        logStage.reportWriteError(entry.getDatabaseId(), errorResponse, callback);
    }

    @Override
    public void onError(Object error) {
        deliverError((RPC.RPCHeader.ErrorResponse) error);
    }
}
