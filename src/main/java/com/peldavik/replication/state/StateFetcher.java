/*
 * Handles one GetState round trip with a remote replica and brings the local database up to the
 * response. fetch returns at once when the target is this device; otherwise it sends getState with
 * a StateRpcCallback, which feeds applyResponse. applyResponse checks cancellation and database
 * state, records metrics, and builds a CheckpointFetchPlan from the local and remote checkpoints.
 * An empty plan leads straight to processLogs. Otherwise syncCheckpoints fetches the checkpoints
 * and, when the latest one needs syncing, shuts the database down and reinitializes it with a
 * SyncCallback that holds exactly what finishCheckpointSync takes. Several exit paths return the
 * pooled response buffer to BufferPool before they report.
 */
package com.peldavik.replication.state;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.database.MetricKeys;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.replication.log.LogApplier;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaClientFactory;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ShardLocker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.DBREPLICATION.GetStateResponse;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.UnitFormatter;

import java.util.List;
import java.util.SortedSet;

/**
 * Fetches missing database state from another replica of the same database.
 * The state retrieved consists of checkpoints and/or log buffers.
 */
public class StateFetcher {

    /**
     * Each of these metrics is keyed by database and device labels; reset removes all four series
     * for one pair.
     */
    private static final ErrorEvent stateRequestEvent =
            new ErrorEvent("/db/replication/last_state_request",
                           "information on the last request for missing state");
    private static final ErrorEvent fetchedCheckpointEvent =
            new ErrorEvent("/db/replication/last_fetched_and_processed_checkpoint_lsn",
                           "LSN of the last fetched database checkpoint");
    private static final Counter2 logDataReceived = new Counter2(
            "/db/replication/state_fetcher_log_data_received",
            Metrics.MetricDescription.Unit.BYTES,
            "Number of bytes of log entries fetched");
    private static final Counter2 requestCount = new Counter2(
            "/db/replication/state_fetcher_requests",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of state fetch requests");


    /**
     * Compared with the request's device in fetch to detect that the local replica is the source.
     */
    final DeviceId localDevice;
    private final ReplicaFactory replicaFactory;
    private final ChannelFactory channelFactory;
    private final Database database;
    private final BlockCache blockCache;
    private final LogApplier logApplier;
    final ShardLocker shardLocker;
    final ChunkRequest request;
    /**
     * Polled in applyResponse so that a cancelled fetch stops before it touches the database.
     */
    private final CancellableTask task;

    StateFetcher(DeviceId localDevice,
                 ReplicaFactory replicaFactory,
                 ChannelFactory channelFactory,
                 Database database,
                 BlockCache blockCache,
                 LogApplier logApplier,
                 ShardLocker shardLocker,
                 ChunkRequest request,
                 CancellableTask task) {
        this.localDevice = localDevice;
        this.replicaFactory = replicaFactory;
        this.channelFactory = channelFactory;
        this.database = database;
        this.blockCache = blockCache;
        this.logApplier = logApplier;
        this.shardLocker = shardLocker;
        this.request = request;
        this.task = task;
        // The applier must not be live; its fetch state is what later reports the LSN that was
        // reached.
        assert !(logApplier.isLive());
    }

    /**
     * Asynchronously fetches missing database state from another replica.
     */
    public void fetch(final Callback callback) {
        // When the request names this device as the source there is nothing to fetch, and
        // okResult(null) reports success without an LSN.
        if (localDevice.equals(request.getDevice())) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) no need for fetching state for database %s because local replica is PRIMARY",
                               localDevice, request.getDatabaseName());
            callback.onSuccess(FetchResult.okResult(null));
            return;
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) attempting to fetch missing state: %s from replica %s",
                           localDevice, request, request.getTargetDevice());
        // Keeps the text of the last request per database and device, overwriting the previous
        // one.
        stateRequestEvent.set(MetricKeys.databaseLabels(request.getDatabaseName(), localDevice.toString()),
                                 request.toString());
        // The default GetStateResponse instance tells the RPC layer which message type to expect,
        // which StateRpcCallback later relies on when it casts the message.
        RpcControl control = new RpcControl(DBREPLICATION.GetStateResponse.getDefaultInstance());
        control.setListener(new StateRpcCallback(this, callback));
        new ReplicaClientFactory(channelFactory)
                .createClient(request.getDevice())
                .getState(request.toRequest(false), control);
    }

    void applyResponse(StateResponse fetched, Callback callback) {
        try {
            // A cancelled task is reported through onSuccess with an aborted result, not as a
            // failure, after its buffer is freed.
            if (task.isCancelRequested()) {
                BufferPool.free(fetched.buffer);
                callback.onSuccess(FetchResult.abortedResult("Task was canceled because " + task.getCancelReason() + "."));
                return;
            }
            String databaseName = request.getDatabaseName();
            DatabaseState state = database.getState();
            // In these states the database is being set up, reset, removed or is broken, so the
            // fetch stops with an IO error; all other states continue.
            if (state == DatabaseState.BAD_STATE ||
                state == DatabaseState.INITIALIZING ||
                state == DatabaseState.RESETTING ||
                state == DatabaseState.PURGING ||
                state == DatabaseState.DELETED) {
                BufferPool.free(fetched.buffer);
                callback.onFailure(ErrorResponses.ioError("Stopping state fetch as database " + databaseName
                                                          + " is in state " + state));
                return;
            }

            final String[] dimensions = MetricKeys.databaseLabels(databaseName, localDevice.toString());
            // Counts the unread bytes in the response buffer, or 0 when there is none, and counts
            // one request per handled response.
            logDataReceived.add(dimensions,
                                fetched.buffer == null ? 0.0 : fetched.buffer.remaining());
            requestCount.add(dimensions, 1.0);

            List remoteCheckpoints = fetched.response.getCheckpointsList();
            database.releaseCheckpoint();
            // Local checkpoints are read only after the database releases its checkpoint, and the
            // newest one's LSN is written back to the block cache; an empty set skips that update.
            SortedSet<Checkpoint> localCheckpoints = blockCache.getCheckpoints(databaseName);
            if (!localCheckpoints.isEmpty()) {
                Checkpoint lastCheckpoint = localCheckpoints.last();
                blockCache.updateLsn(databaseName, lastCheckpoint.getLsn());
            }

            CheckpointFetchPlan plan = new CheckpointFetchPlan(localDevice.toString(), databaseName,
                                                               localCheckpoints, remoteCheckpoints);
            if (plan.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) No checkpoints to fetch for %s, proceeding with log processing, database has current LSN %s.",
                                   localDevice,
                                   request,
                                   database.getLsn());
                // A database that does not yet exist is initialized here, because processLogs
                // fails unless the database log is open.
                if (database.getState() == DatabaseState.NOT_EXISTING) {
                    database.initializeNotExisting();
                }
                processLogs(database, fetched, callback);
            } else {
                syncCheckpoints(fetched, database, remoteCheckpoints, localCheckpoints, plan, callback);
            }
        } catch (ErrorResponseException e) {
            // Any ErrorResponseException above ends the fetch: it is logged, the buffer is freed
            // and the error goes to the callback.
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Error %s while handling response for request %s (%s) %s",
                               localDevice,
                               e,
                               request,
                               database.getName(),
                               fetched);
            BufferPool.free(fetched.buffer);
            callback.onFailure(e.getErrorResponse());
        }
    }

    private void syncCheckpoints(final StateResponse fetched,
                                 Database database,
                                 List remoteCheckpoints,
                                 SortedSet<Checkpoint> localCheckpoints,
                                 CheckpointFetchPlan plan,
                                 final Callback callback) {
        String databaseName = request.getDatabaseName();
        assert database.getName().equals(databaseName);

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Syncing %d remote checkpoints [%s, %s] of database %s " +
                                    "from d:%s to local database (%d checkpoints) with %d fetches (approx. %s) and " +
                                    "%d links (also sync latest checkpoint: %s)",
                           localDevice,
                           remoteCheckpoints.size(),
                           plan.getFirstLsn(),
                           plan.getLastLsn(),
                           databaseName,
                           request.getDevice(),
                           localCheckpoints.size(),
                           plan.getFetchCount(),
                           UnitFormatter.formatDecimalBytes(plan.getChunkCount() * BlockCache.CHUNK_SIZE.get()),
                           plan.getLinkCount(),
                           plan.isSyncNeeded());

        final CheckpointSyncContext context = new CheckpointSyncContext(
                localDevice,
                request.getTargetDevice(),
                databaseName,
                databaseName,
                blockCache,
                new ReplicaClientFactory(channelFactory).createClient(request.getDevice()),
                task);

        CheckpointRange fetched_and_processed_checkpoint;
        try {
            // Checkpoint fetching runs synchronously and signals failure by throwing, so the
            // buffer is freed here before the error is reported.
            fetched_and_processed_checkpoint =
                    new CheckpointFetcher(new CheckpointChunkFetcher())
                            .fetchCheckpoints(context, plan);
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Error during syncing checkpoints of database %s: %s, aborting.",
                               context.getSourceDevice(),
                               context.getDatabaseName(),
                               e);
            BufferPool.free(fetched.buffer);
            callback.onFailure(e.getErrorResponse());
            return;
        }
        assert fetched_and_processed_checkpoint != null;
        // Only when the newest checkpoint needs syncing is the database rebuilt from it; otherwise
        // the existing database goes on with log processing.
        if (plan.isSyncNeeded()) {
            try {
                final LogSequenceNumber currentLsn = database.getLsn();
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Successfully fetched new base checkpoint %s "
                                            + "for database %s from d:%s, "
                                            + "reinitializing database from checkpoint (was at %s before)",
                                   context.getSourceDevice(),
                                   plan.getLastLsn(),
                                   context.getDatabaseName(),
                                   request.getDevice(),
                                   currentLsn);

                // A local LSN at or after the new base checkpoint means local logs already extend
                // past it. For example, a plan last LSN equal to the current LSN gives compareWith
                // 0 and fails with INVALID_STATE. A null local LSN skips this check.
                if (currentLsn != null && plan.getLastLsn().compareWith(currentLsn) <= 0) {
                    Logging.logMessage(Logging.LEVEL_ERROR, this, "(d:%s) Database %s at %s and therefore has logs after new base checkpoint %s",
                                       context.getSourceDevice(),
                                       context.getDatabaseName(),
                                       currentLsn,
                                       plan.getLastLsn());
                    callback.onFailure(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_STATE,
                                                                       "(d:%s) Database %s is at %s, which is after new base checkpoint %s. Delete logs.",
                                                                       context.getSourceDevice(),
                                                                       context.getDatabaseName(),
                                                                       currentLsn,
                                                                       plan.getLastLsn()));
                    BufferPool.free(fetched.buffer);
                    return;
                }
                // The database is shut down before it is reinitialized; a failing shutdown ends
                // the fetch through the callback.
                database.shutdown();
            } catch (ErrorResponseException e) {
                callback.onFailure(e.getErrorResponse());
                return;
            }

            // Reinitialization is asynchronous and continues in SyncCallback, starting from the
            // applier's fetch state.
            database.reinitializeFromCheckpoint(logApplier.getFetchState(),
                                  new SyncCallback(this, fetched, database, databaseName, context, fetched_and_processed_checkpoint, callback));
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) All checkpoints of database %s are "
                                        + "now in sync with d:%s, skipping database "
                                        + "reset as the latest checkpoint was already "
                                        + "in sync and proceeding to fetching and processing logs",
                               context.getSourceDevice(),
                               context.getDatabaseName(),
                               request.getDevice());
            processLogs(database, fetched, callback);
        }
    }


    void finishCheckpointSync(StateResponse fetched,
                                      Database database, String databaseName,
                                      CheckpointSyncContext context,
                                      CheckpointRange fetched_and_processed_checkpoint,
                                      final Callback callback) {
        fetchedCheckpointEvent.set(MetricKeys.databaseLabels(databaseName, localDevice.toString()),
                                      fetched_and_processed_checkpoint.getCheckpoint().toString());

        // With the checkpoints in place, the database is marked ACTIVE before any logs are
        // processed.
        database.setState(DatabaseState.ACTIVE);

        // If the fetch state already sits at the requested end LSN (compared after normalizing),
        // no logs are expected; the buffer is freed and success reports that LSN.
        if (request.getEndLsn() != null
            && logApplier.getFetchState().getLastLsn().normalized().equals(request.getEndLsn())) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) All checkpoints of database %s "
                                        + "are now in sync with d:%s at %s (replica set %s) and no more logs expected. "
                                        + "State fetching for %s done.",
                               context.getSourceDevice(),
                               context.getDatabaseName(),
                               request.getDevice(),
                               logApplier.getFetchState().getLastLsn(),
                               logApplier.getFetchState().getReplicaSet(),
                               request);
            BufferPool.free(fetched.buffer);
            callback.onSuccess(FetchResult.okResult(logApplier.getFetchState().getLastLsn()));
            return;
        }

        // No buffer, or one with no remaining bytes, means there were no transactions after the
        // checkpoint, so the fetch ends successfully at the fetch-state LSN.
        if (fetched.buffer == null || fetched.buffer.remaining() == 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) All checkpoints of database %s "
                                        + "are now in sync with d:%s at %s (replica set %s), and there were no transactions after the checkpoint",
                               context.getSourceDevice(),
                               context.getDatabaseName(),
                               request.getDevice(),
                               logApplier.getFetchState().getLastLsn(),
                               logApplier.getFetchState().getReplicaSet());
            callback.onSuccess(FetchResult.okResult(logApplier.getFetchState().getLastLsn()));
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) All checkpoints of database %s "
                                        + "are now in sync with d:%s at %s (replica set %s), "
                                        + "proceeding to processing log buffer with size %d",
                               context.getSourceDevice(),
                               context.getDatabaseName(),
                               request.getDevice(),
                               logApplier.getFetchState().getLastLsn(),
                               logApplier.getFetchState().getReplicaSet(),
                               fetched.buffer.remaining());
            // Remaining log bytes are handed to a LogProcessingTask under the shard lock, and the
            // buffer travels inside the response object.
            LogProcessingTask processingTask = new LogProcessingTask(this,
                                                                     databaseName,
                                                                     database,
                                                                     fetched,
                                                                     callback,
                                                                     databaseName);
            shardLocker.lockShard(processingTask);
        }

    }

    /**
     * Hands over a state buffer to {@link StateFetchProcessor} for further processing
     */
    void processLogs(Database database,
                             StateResponse fetched,
                             Callback callback) {
        try {
            // An unopened log, or a failure when obtaining it, is reported as an internal error
            // and nothing is processed.
            if (!database.getLogChecked().isOpen()) {
                callback.onFailure(ErrorResponses.internalError("Bug in log preparation for " + database));
                return;
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(ErrorResponses.internalError("Bug in log preparation: " + e + " " + database));
            return;
        }
        // A new processor is built for each response, sharing this fetcher's applier and task.
        StateFetchProcessor processor = new StateFetchProcessor(localDevice, database, logApplier,
                                                                replicaFactory, task);
        processor.processResponse(database.getName(),
                          request, fetched,
                          new LogsCallback(this, database, callback));
    }

    public static void reset(String deviceName, String databaseName) {
        stateRequestEvent.remove(MetricKeys.databaseLabels(databaseName, deviceName));
        fetchedCheckpointEvent.remove(MetricKeys.databaseLabels(databaseName, deviceName));
        logDataReceived.remove(MetricKeys.databaseLabels(databaseName, deviceName));
        requestCount.remove(MetricKeys.databaseLabels(databaseName, deviceName));
    }
}
