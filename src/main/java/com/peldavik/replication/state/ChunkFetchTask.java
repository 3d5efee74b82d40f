/*
 * Runs one step of a catch-up under the shard lock. CatchupManager.enqueueChunk builds it with the
 * next chunk request and the replay state carried over from earlier chunks. run hands these back
 * to fetchNextChunk, and onError ends the catch-up through failCatchup.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.peldavik.database.NamedTask;
import com.peldavik.database2.Database;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Runs one chunk fetch under the shard lock named after the database; an error in the task fails
 * the whole catch-up.
 */
class ChunkFetchTask extends NamedTask {
    final String databaseName;
    final ChunkRequest request;
    final Database database;
    /**
     * The same replay state instance is passed from one chunk to the next, so progress carries
     * across the whole catch-up.
     */
    final LogReplayState replayState;
    final CancellableTask task;
    final Callback callback;
    final CatchupManager catchupManager;

    ChunkFetchTask(CatchupManager catchupManager, String taskName,
                   String databaseName, ChunkRequest request,
                   Database database,
                   LogReplayState replayState, CancellableTask task,
                   Callback callback) {
        // The task name is the shard key; CatchupManager passes the database name.
        super(taskName);
        this.catchupManager = catchupManager;
        this.databaseName = databaseName;
        this.request = request;
        this.database = database;
        this.replayState = replayState;
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void run() {
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                           "(d:%s) Fetching next chunk for database %s: %s",
                           catchupManager.deviceName, databaseName, request);
        // fetchNextChunk checks for cancellation first, so a cancelled task still runs once and
        // reports CANCELLED.
        catchupManager.fetchNextChunk(request, database, replayState, task, callback);
    }

    @Override
    public void onError(Object error) {
        // The error is cast to an ErrorResponse and passed to failCatchup, which logs it and fails
        // the caller's callback.
        catchupManager.failCatchup(database, callback, (RPC.RPCHeader.ErrorResponse) error);
    }

}
