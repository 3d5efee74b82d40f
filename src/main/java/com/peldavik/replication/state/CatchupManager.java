/*
 * Drives the catch-up of a local database from a replica on another device, one chunk at a time.
 * catchUp requires an installed fetcher and a database that is NOT_EXISTING or ACTIVE. It then
 * builds a LogReplayState from the database's replica set, state and LSNs and starts
 * fetchNextChunk. Each round creates a fresh fetcher and hands it a ChunkFetchCallback that points
 * back to this manager. enqueueChunk turns a FetchResult into the follow-up request and runs it as
 * a ChunkFetchTask through the shard locker. applyState replays the accumulated state into the
 * database, and failCatchup logs a failure and reports it.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.RPC;
import com.google.protobuf.TextFormat;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.ReplicaBacklog;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

/**
 * Coordinates catch ups for databases on this device by fetching
 * state chunks from a replica on another device.
 */
public class CatchupManager {
    /**
     * Appears only in error messages and log lines, to tell devices apart.
     */
    final String deviceName;
    private final ShardLocker shardLocker;
    /**
     * Shared by every catch-up on this manager and null until setFetcher runs; while it is null,
     * catchUp answers RETRY instead of fetching.
     */
    private ChunkFetcher fetcher;

    public CatchupManager(String deviceName,
                   ShardLocker shardLocker) {
        this.deviceName = deviceName;
        this.shardLocker = shardLocker;
    }

    public void setFetcher(ChunkFetcher fetcher) {
        this.fetcher = fetcher;
    }

    /**
     * Kicks off a database catchup.
     */
    public void catchUp(final Database database,
                        ChunkRequest request,
                        final CancellableTask task,
                        final Callback callback) {
        // These checks run only with assertions enabled; without them a mismatched database name
        // is not rejected here.
        assert request.getDevice() != null;
        assert task != null;
        assert request.getDatabaseName().equals(database.getName());
        // RETRY rather than a hard error, so the caller can try again once the fetcher has been
        // installed.
        if (fetcher == null) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY,
                                                               "Database system for device " + deviceName + " is not ready yet."));
            return;
        }
        DatabaseState state = database.getState();
        // Any state other than these two is refused with RETRY, because the database may become
        // ready later.
        if (state != DatabaseState.NOT_EXISTING && state != DatabaseState.ACTIVE) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.RETRY,
                                                               "Database %s on device %s is not ready for catch-up as it is in state %s",
                                                               database.getName(),
                                                               deviceName, state));
            return;
        }
        try {
            if (state == DatabaseState.NOT_EXISTING) {
                // a replica removed here before (its log closed by the purge) opens a new log
                database.initializeNotExisting();
            }
            // The state is read again rather than taken from the local variable, because
            // initializeNotExisting may have just changed it; the replay state must describe the
            // database after initialization.
            fetchNextChunk(request,
                       database,
                       new LogReplayState(database.currentReplicaSet(),
                                          database.getState(),
                                          database.getLsn(),
                                          database.getCurrentLsn()),
                       task,
                       callback);
        } catch (ErrorResponseException e) {
            // Errors from initialization or from the synchronous part of starting the fetch reach
            // the caller only through the callback; nothing is rethrown.
            callback.onFailure(e.getErrorResponse());
        }
    }

    /**
     * Fetches the next chunk of database state from another device
     */
    final void fetchNextChunk(final ChunkRequest request,
                        Database database,
                        final LogReplayState replayState,
                        final CancellableTask task,
                        final Callback callback) {
        // Cancellation is checked before every chunk, so a cancel takes effect at the next chunk
        // boundary and the CANCELLED error carries the task's reason.
        if (task.isCancelRequested()) {
            callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.CANCELLED,
                                                               "State fetching '" + request + "' was canceled; reason: " + task.getCancelReason()));
            return;
        }
        assert replayState != null;
        // The same task, replay state and callback travel with each chunk's callback, so the chain
        // can continue or fail without other shared state.
        fetcher.createFetcher(database, request, replayState, task)
                .fetch(new ChunkFetchCallback(this,
                                                 database,
                                                 request,
                                                 task,
                                                 replayState,
                                                 callback));
    }

    /**
     * Sets the replay state on the local database and reports it to the callback.
     */
    void applyState(final ChunkRequest request,
                            Database database,
                            final LogReplayState replayState,
                            final Callback callback) {
        try {
            // The callback receives the replay state object itself; if replay throws, the error
            // goes through failCatchup and is logged before it is reported.
            database.replayLog(replayState);
            callback.onSuccess(replayState);
        } catch (ErrorResponseException e) {
            failCatchup(database, callback, e.getErrorResponse());
        }
    }

    /**
     * Enqueues the next chunk for processing
     */
    final void enqueueChunk(FetchResult result,
                            ChunkRequest request,
                            Database database,
                            final LogReplayState replayState,
                            final CancellableTask task,
                            final Callback callback) {
        String databaseName = request.getDatabaseName();
        // The next request resumes at the LSN the previous chunk reached.
        LogSequenceNumber start = result.getLsn();
        LogSequenceNumber stopAfter = request.getEndLsn();
        // Once the resume point is at or past the requested end, the end bound is dropped. For
        // example, if the result LSN equals the end LSN, compareWith returns 0 and the next
        // request has no upper bound.
        if (stopAfter != null && start.compareWith(stopAfter) >= 0) {
            stopAfter = null;
        }
        ChunkRequest nextRequest = null;
        // Without a path the request carries only the LSN range; with one it also carries the path
        // and offset, so fetching resumes inside that location.
        if (result.getPath() == null) {
            nextRequest = new ChunkRequest(databaseName,
                                           request.getDevice(),
                                           start,
                                           stopAfter);
        } else {
            nextRequest = new ChunkRequest(databaseName,
                                           request.getDevice(),
                                           start,
                                           stopAfter,
                                           result.getPath(),
                                           result.getOffset());
        }

        assert replayState != null;
        ChunkFetchTask fetchTask = new ChunkFetchTask(this,
                                                      databaseName,
                                                      databaseName,
                                                      nextRequest,
                                                      database,
                                                      replayState,
                                                      task,
                                                      callback);
        // The fetch task is handed to the shard locker rather than run directly, so its work
        // happens under that lock.
        shardLocker.lockShard(fetchTask);
    }

    /**
     * Ends an unsuccessful catchup attempt
     */
    final void failCatchup(Database database, Callback callback, RPC.RPCHeader.ErrorResponse response) {
        // shortDebugString keeps the protobuf error on a single log line.
        Logging.logMessage(Logging.LEVEL_INFO,
                           this,
                           "(d:%s) Replica catchup with error for database %s. Error was: %s",
                           deviceName,
                           database.getName(),
                           TextFormat.shortDebugString(response));
        callback.onFailure(response);
    }

    /**
     * Dereferences the fetcher, so setFetcher must already have run; the backlog is sent through a
     * log source created with a null argument.
     */
    public void sendBacklog(Database database, ReplicaBacklog backlog) {
        backlog.sendBacklog(database, fetcher.createLogSource(null));
    }
}
