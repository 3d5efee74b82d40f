package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Opens a database's log on its queue: the log continues after lastLsn (source position
 * sourceLsn), either in the latest log file or in a new one starting after lastLsn.
 */
class OpenLogTask extends ReplicaTask {
    final LogStage logStage;
    final ReplicaLogState databaseLog;
    final LogSequenceNumber lastLsn;
    final LogSequenceNumber sourceLsn;
    final boolean newFile;
    final Callback callback;

    OpenLogTask(LogStage logStage, ReplicaLogState databaseLog, LogSequenceNumber lastLsn,
            LogSequenceNumber sourceLsn, boolean newFile, Callback callback) {
        super(databaseLog);
        this.logStage = logStage;
        this.databaseLog = databaseLog;
        this.lastLsn = lastLsn;
        this.sourceLsn = sourceLsn;
        this.newFile = newFile;
        this.callback = callback;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void execute() {
        // A database without a source keeps ZERO as its source position.
        databaseLog.reset(lastLsn, sourceLsn != null ? sourceLsn : LogSequenceNumber.ZERO);
        // The state is reset before a file is opened; if opening fails, it is closed again before
        // the callback is told.
        try {
            // newFile starts a log file after lastLsn; otherwise writing continues in the latest
            // existing file.
            if (newFile) {
                logStage.openNew(databaseLog, lastLsn);
            } else {
                logStage.openExisting(databaseLog, lastLsn);
            }
        } catch (ErrorResponseException e) {
            databaseLog.close();
            callback.onFailure(e.getErrorResponse());
            return;
        }
        // onSuccess carries no value; the log is open at this point.
        callback.onSuccess(null);
    }

    @Override
    public void onError(Object error) {
        callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
