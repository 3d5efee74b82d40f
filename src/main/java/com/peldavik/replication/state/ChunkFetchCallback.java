/*
 * Its fields carry the catch-up's context so each outcome goes back to CatchupManager. The
 * result's state selects the step. OK applies the replay state. FETCH_MORE queues the next chunk
 * with the same request, task and replay state. Any other state fails the catch-up with a
 * CANCELLED error naming the request and the result's sub-path. A fetch error fails it with that
 * error unchanged.
 */
package com.peldavik.replication.state;

import com.peldavik.database2.Database;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.rpc.ErrorResponses;

/**
 * Continues a catch-up after one chunk was fetched: done (the replay state is applied), more to
 * fetch (the next chunk is queued), or aborted.
 */
class ChunkFetchCallback extends Callback<FetchResult, RPC.RPCHeader.ErrorResponse> {
    final CatchupManager catchupManager;
    final Database database;
    final ChunkRequest request;
    final CancellableTask task;
    final LogReplayState replayState;
    final Callback callback;

    ChunkFetchCallback(CatchupManager catchupManager, Database database, ChunkRequest request,
            CancellableTask task, LogReplayState replayState, Callback callback) {
        this.catchupManager = catchupManager;
        this.database = database;
        this.request = request;
        this.task = task;
        this.replayState = replayState;
        this.callback = callback;
    }

    @Override
    public void handle(FetchResult result) {
        switch (result.getState()) {
            case OK:
                // In every branch the caller's callback is passed on to CatchupManager; this class
                // never completes it itself.
                catchupManager.applyState(request, database, replayState, callback);
                break;
            case FETCH_MORE:
                catchupManager.enqueueChunk(result, request, database, replayState, task, callback);
                break;
            // Every state other than OK and FETCH_MORE ends here, including ABORTED.
            default:
                catchupManager.failCatchup(database, callback,
                        ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED,
                                "State fetching '%s' was aborted: %s", request, result.getSubPath()));
                break;
        }
    }

    @Override
    public void onError(RPC.RPCHeader.ErrorResponse error) {
        catchupManager.failCatchup(database, callback, error);
    }
}
