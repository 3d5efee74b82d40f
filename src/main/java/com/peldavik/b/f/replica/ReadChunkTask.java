/*
 * Reads one chunk of a database's log and passes either the LogReadResult or the error response to
 * the callback, never both. run chooses the read from the fields: a file handle and offset when a
 * position is set, otherwise the entries after afterLsn. The task name doubles as the database
 * name for both reads.
 */
package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * Reads one chunk of a database's log (after an LSN, or at a log position) under the read pool's
 * shard lock and hands the {@link LogReadResult} to the callback, which owns it then.
 */
class ReadChunkTask extends com.peldavik.database.NamedTask {
    final LogStage logStage;
    final LogSequenceNumber afterLsn;
    final DBREPLICATION.LogPosition position;
    final boolean useFullLastEntries;
    final Callback callback;

    ReadChunkTask(LogStage logStage, String dbName, LogSequenceNumber afterLsn,
            DBREPLICATION.LogPosition position, boolean useFullLastEntries, Callback callback) {
        super(dbName);
        this.logStage = logStage;
        this.afterLsn = afterLsn;
        this.position = position;
        this.useFullLastEntries = useFullLastEntries;
        this.callback = callback;
    }

    @Override
    public void run() {
        LogReadResult result;
        try {
            // The limit is read on each run, so a changed setting applies to the next chunk.
            int maxChunkSize = LogStage.MAX_LOG_CHUNK_SIZE.get();
            // A set position wins over afterLsn when both are given.
            result = position != null
                    ? logStage.dbManager.readChunkFromFile(getTaskName(), position.getHandle(),
                            position.getOffset(), maxChunkSize, useFullLastEntries)
                    : logStage.dbManager.readChunkAtLsn(getTaskName(), afterLsn, maxChunkSize,
                            useFullLastEntries);
        } catch (ErrorResponseException e) {
            // No result exists yet when the read throws, so there is no buffer to free.
            callback.onFailure(e.getErrorResponse());
            return;
        }
        callback.onSuccess(result);
    }

    @Override
    public void onError(Object error) {
        callback.onFailure((RPC.RPCHeader.ErrorResponse) error);
    }
}
