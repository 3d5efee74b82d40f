/*
 * Drives a replica whose role is PRIMARY_RESETTING to PRIMARY through a chain of asynchronous
 * callbacks. scheduleReset sets a retry deadline, and fetchLatestLsn asks every remote replica for
 * its LSN through a QuorumRequest. evaluateOutcome turns the replies into a ResetDecision, and
 * handleOutcome acts on it. A lagging replica catches up in fetchMissingState, trying each source
 * device in turn, and then repeats the whole round through scheduleReset. A replica at the highest
 * LSN appends an EpochChangeEntry in establishEpoch and switches role in finishReset. One
 * ResetTimeline per task records each step, whether the reset ends in finishReset, failReset,
 * abortReset, a direct onFailure or the delete request.
 */
package com.peldavik.db.task;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database.ErrorForwardingCallback;
import com.peldavik.database.NamedTask;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.database2.CommitCallback;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.Quorum;
import com.peldavik.db.replication.QuorumRequest;
import com.peldavik.db.replication.ReplicaResponses;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaSetRegistry;
import com.peldavik.db.replication.ReplicaSetRegistry2;
import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.db.replication.ReplicationClientCache;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.replication.state.CatchupManager;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.proto.DBREPLICATION.GetLogSequenceNumberRequest;
import com.peldavik.proto.DBREPLICATION.GetLogSequenceNumberResponse;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.io.File;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Task that turns a database replica in state PRIMARY_RESETTING into PRIMARY.
 *
 * <ol>
 * <li>Retrieve the latest LSN from the remote replicas</li>
 * <li>If any replica has a higher LSN than local, copy the missing data</li>
 * <li>Write a new epoch entry</li>
 * <li>Transition state from PRIMARY_RESETTING to PRIMARY</li>
 * </ol>
 */
public class PrimaryResetTask extends ReplicationTask {

    /** Timeout after which we'll stop trying to get the latest LSN from replicas. */
    private static final TimeConstant latestLsnRetryPeriod = new TimeConstant(
            "db.replication.getLatestLsnErrorRetryPeriod", 10, TimeUnit.SECONDS);
    /**
     * Time to wait before asking the replicas for their latest LSN again.
     */
    static final TimeConstant latestLsnRetryDelay = new TimeConstant("db.replication.getLatestLsnErrorRetryDelay", 5, TimeUnit.SECONDS);

    /**
     * Shared by every reset task: ResetTimeline.recordStep stores the current timeline text here,
     * under a key built from the database name and the replica device.
     */
    static final ErrorEvent resetLog = new ErrorEvent("/db/replication/last_reset",
                                                      "Steps of the last replica reset along with their duration");

    private static final String TASK_NAME = "PrimaryResetTask";

    private final ReplicaSetState dbReplicaState;
    final Database database;
    private final CatchupManager missingStateFetcher;
    private final ReplicaSetRegistry2 replicaSetRegistry;
    private final ReplicaSetRegistry replicaSetResolver;
    private final ReplicationClientCache replicaClients;
    private final ReplicationManager replicationManager;
    private final BlockCache consistencyChecker;
    /**
     * One timeline per task instance, so retries and catch-up rounds add to the same step list and
     * the published text covers the whole reset.
     */
    private final ResetTimeline timeline;

    /** LSN of the database when the task was created. Only used for logging. */
    private LogSequenceNumber lsnBeforeReset;

    /** Storage of epoch change operations */
    private final LogStage logStore;

    /**
     * @param missingState managers task instances to fetch updates missing in local replica
     * @param replicaSetRegistry used to resolve remote replica set (contains all remote replicas)
     * @param replicaSetResolver resolves the replica set the epoch entry is appended with
     * @param replicaClients factory to construct clients for remote replicas
     * @param consistencyChecker to start checking the replica if reset is successful
     */
    public PrimaryResetTask(DeviceId localDevice,
            ReplicaSetState dbReplicaState,
            Database database,
            CatchupManager missingState,
            ReplicaSetRegistry2 replicaSetRegistry,
            LogStage logStore,
            ReplicaSetRegistry replicaSetResolver,
            ReplicationClientCache replicaClients,
            ReplicationManager replicationManager,
            BlockCache consistencyChecker) {
        super("PrimaryResetTask", dbReplicaState.getDatabaseName(), localDevice);
        this.dbReplicaState = dbReplicaState;
        this.database = database;
        this.missingStateFetcher = missingState;
        this.replicaSetRegistry = replicaSetRegistry;
        this.logStore = logStore;
        this.replicaSetResolver = replicaSetResolver;
        this.replicaClients = replicaClients;
        this.replicationManager = replicationManager;
        this.consistencyChecker = consistencyChecker;
        this.timeline = new ResetTimeline(dbReplicaState.getDatabaseName(), localDevice);

        // If the LSN cannot be read, the constructor does not throw; the failure log later shows
        // lsnBeforeReset=null.
        try {
            lsnBeforeReset = database.getLsn();
        } catch (ErrorResponseException e) {
            lsnBeforeReset = null;
        }
    }

    /**
     * The callback comes from ReplicationTask.run wrapped in a TaskCallback, so whichever path
     * below reports success or failure also marks the task completed.
     */
    @Override
    public void execute(Callback callback) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Primary reset task for database %s started",
                localDevice, dbReplicaState.getDatabaseName());
        scheduleReset(callback);
    }

    /**
     * Each call starts a fresh retry window (10 s by default) for the LSN round. Failed LSN
     * requests retried inside fetchLatestLsn reuse the old deadline, while callers of
     * scheduleReset get a new one.
     */
    final void scheduleReset(final Callback callback) {
        long timeout = Clock.currentTimeMillis() + latestLsnRetryPeriod.getInMs();
        fetchLatestLsn(timeout, callback);
    }

    /**
     * One LSN round: check the state, register the task, read the local LSN, then send the
     * requests; the replies are handled later on the quorum callback. The database must be ACTIVE,
     * NOT_EXISTING or CLOSED and the role must be PRIMARY_RESETTING. If either check fails,
     * IO_ERROR goes straight to the callback, without the pause that failReset applies.
     */
    void fetchLatestLsn(final long timeoutMs, final Callback callback) {
        final String databaseName = database.getName();

        final DatabaseState dbState = database.getState();
        if (dbState != DatabaseState.ACTIVE
                && dbState != DatabaseState.NOT_EXISTING
                && dbState != DatabaseState.CLOSED) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Aborting replica reset task for database " +
                            "%s because it is in state %s",
                    localDevice, databaseName, dbState);
            callback.onFailure(ErrorResponses.getErrorResponse(
                    RPC.ErrorType.IO_ERROR,
                    "aborted because database is in state " + dbState));
            return;
        }

        final ReplicaRole role = database.getReplicationState().getState().getRole();
        if (role != ReplicaRole.PRIMARY_RESETTING) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Aborting replica reset task for database " +
                            "%s because it is in state %s",
                    localDevice, dbReplicaState.getDatabaseName(), role);
            callback.onFailure(ErrorResponses.getErrorResponse(
                    RPC.ErrorType.IO_ERROR,
                    "aborted because database is in state " + role));
            return;
        }

        // get remote replica set (excluding this primary)
        ReplicaSet remoteSet = replicaSetRegistry.getRemoteReplicaSet(databaseName);
        // No remote set means the local replica was removed; the CANCELLED type keeps failReset
        // from pausing the database.
        if (remoteSet == null) {
            failReset(RPC.RPCHeader.ErrorResponse.newBuilder()
                    .setErrorType(RPC.ErrorType.CANCELLED)
                    .setErrorMessage("Missing remote replica set due to removal of the local replica")
                    .build(), callback);
            return;
        }
        // register this task with the database
        try {
            database.registerTask(this);
        } catch (ErrorResponseException e) {
            // A registration failure ends the reset through failReset, which pauses the database
            // because the error is not CANCELLED.
            failReset(e.getErrorResponse(), callback);
            return;
        }
        final LogSequenceNumber lsn;
        try {
            // This LSN is read once per round and passed to every later step, so the epoch entry
            // carries the LSN seen here, not one read again at commit time.
            lsn = database.getLsn();
        } catch (ErrorResponseException e) {
            failReset(e.getErrorResponse(), callback);
            return;
        }

        int replicaSetSize = remoteSet.size();
        // The number of remote acknowledgments needed depends only on the remote set size. Zero
        // skips the network round and establishes the epoch with writeToMajority=true.
        final int successQuorum = Quorum.minorityBelow(replicaSetSize);
        if (successQuorum == 0) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Reset finished immediately for database %s because no acknowledgments are required "
                            + "from remote replicas. Replica set: %s.", localDevice, database.getName(),
                    remoteSet.getReplicas()
            );
            // no remote acknowledgments needed: establish the new epoch right away
            establishEpoch(localDevice, true, database, replicaSetResolver, logStore, lsn, callback);
            return;
        }
        Logging.logMessage(Logging.LEVEL_DEBUG, this,
                "(d:%s) Fetching replica state for %s from %d replicas (majority: %d), local max: %s",
                localDevice, databaseName, replicaSetSize, successQuorum, lsn);

        // A cancel requested by now ends the task with CANCELLED through abortReset, without
        // pausing the database.
        if (isCancelRequested()) {
            abortReset(callback);
            return;
        }

        timeline.recordStep(ResetStep.GET_LATEST_LSN, "Local LSN is " + lsn);

        // The quorum outcome is delivered through ErrorForwardingCallback on this task's executor,
        // or on an OrphanTaskCallback when no executor is set. quorumRequest.send(remote) below
        // supplies the reply callback for each replica.
        final QuorumRequest quorumRequest = new QuorumRequest(
                replicaSetSize, successQuorum,
                DBREPLICATION.GetLogSequenceNumberResponse.getDefaultInstance(),
                // call self on quorum event
                new ErrorForwardingCallback(databaseName, this.getExecutor(),
                        new Callback<ReplicaResponses, RPC.RPCHeader.ErrorResponse>() {

                            @Override
                            public void handle(ReplicaResponses replicaResponses) {
                                handleOutcome(replicaResponses, successQuorum, lsn, callback);
                            }

                            @Override
                            public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
                                // Cancellation is forwarded at once, with no retry and no pause.
                                if (errorResponse.getErrorType() == RPC.ErrorType.CANCELLED) {
                                    failReset(errorResponse, callback);
                                    return;
                                }
                                // give up if one of the replicas reports the database as deleted
                                if (errorResponse.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND
                                        && errorResponse.getErrorMessage().contains("has been deleted")) {
                                    failReset(errorResponse, callback);
                                    return;
                                }

                                // Other errors are retried until the deadline fixed by
                                // scheduleReset, because timeoutMs is passed on unchanged. Example
                                // with defaults (10 s window, 5 s delay) and instant failures:
                                // failures at 0 s and 5 s retry, and a failure at 10 s or later
                                // gives up with the IO_ERROR below.
                                long now = Clock.currentTimeMillis();
                                if (now < timeoutMs) {
                                    Logging.logMessage(Logging.LEVEL_WARN, getExecutor(),
                                            "Obtaining latest LSN for reset of database %s failed: %s, retrying",
                                            databaseName, errorResponse);
                                    // Blocks the calling thread in 500 ms slices and checks for a
                                    // cancel between them, so 5000 ms gives 10 slices. A cancel
                                    // during the sleep is caught by the cancel check of the next
                                    // round.
                                    sleepUnlessCanceled(latestLsnRetryDelay.getInMs());
                                    fetchLatestLsn(timeoutMs, callback);
                                    return;
                                }

                                // give up after the retry period
                                failReset(RPC.RPCHeader.ErrorResponse.newBuilder()
                                        .setErrorType(RPC.ErrorType.IO_ERROR)
                                        .setErrorMessage(
                                                "quorum of replicas did not reply to getLatestLsn within " +
                                                        latestLsnRetryPeriod.getInMs() + " ms")
                                        .build(), callback);
                            }
                        }));
        // ask every remote replica for its latest LSN
        for (DeviceId remote : remoteSet.getReplicas()) {
            // Every remote replica is asked, not just enough for the quorum. Each request carries
            // waitForIdleDatabase and the sender's LSN and id.
            replicaClients.getClient(remote).getLogSequenceNumber(
                    DBREPLICATION.GetLogSequenceNumberRequest.newBuilder()
                            .setDatabaseName(databaseName)
                            .setTargetDevice(remote.toString())
                            .setWaitForIdleDatabase(true)
                            .setSenderLsn(lsn.toProto())
                            .setSenderId(localDevice.toString())
                            .build(),
                    quorumRequest.send(remote));
        }
    }

    /**
     * Static and driven only by its arguments. Example with successQuorum 2 and replies A=5, B=7,
     * C=7: A replaces the initial ZERO, B is higher and clears the list, and C ties and is
     * appended. The result is highest 7 and sources [B, C]. A local LSN of 7 then yields
     * MAJORITY_INCLUDING_LOCAL_AT_HIGHEST_LSN, and a local LSN of 5 yields
     * REMOTE_HAS_AUTHORITATIVE_STATE.
     */
    static ResetDecision evaluateOutcome(long ourDeviceId, ReplicaSet aReplicaSet, LogSequenceNumber lsn,
            boolean hasReplicaSet, int successQuorum, ReplicaResponses replicaResponses) {
        ResetDecision decision = new ResetDecision();
        int gracefullyClosedCount = 0;
        int databaseIsDeletedCount = 0;
        // Starts from the locally registered replica set, or null when none is given. A remote set
        // replaces it only when its version is higher and above zero.
        DBDATAMODEL.ReplicaSet latestReplicaSet = aReplicaSet != null ? aReplicaSet.toProto() : null;
        int numberOfResponses = 0;
        // there are several possible outcomes:
        // (1) this replica has highest LSN -> start primary
        // (2) another replica has highest LSN -> retrieve log diff
        // (3) a quorum already has deleted the database -> mark local one for deletion
        // (4) local replica is not part of the newest replica set -> give up

        for (AbstractMap.SimpleEntry<DeviceId, DBREPLICATION.GetLogSequenceNumberResponse> reply : replicaResponses) {
            DeviceId remote = reply.getKey();
            DBREPLICATION.GetLogSequenceNumberResponse remoteDbResponse = reply.getValue();
            LogSequenceNumber remoteLsn = new LogSequenceNumber(remoteDbResponse.getCurrentLsn());
            // Ties with the current maximum are kept, so sourceDevices holds every replica at the
            // highest LSN. A remote reporting ZERO ties the initial value and is added as well.
            if (remoteLsn.compareWith(decision.highestRemoteLsn) >= 0) {
                if (remoteLsn.compareWith(decision.highestRemoteLsn) > 0) {
                    decision.sourceDevices.clear();
                }
                decision.sourceDevices.add(remote);
                decision.highestRemoteLsn = remoteLsn;
            }
            // Counts replicas whose database was not closed ungracefully; this count, not LSN
            // agreement, decides majorityIncludesLocal.
            if (!remoteDbResponse.getUngracefullyClosedLocally()) {
                gracefullyClosedCount++;
            }
            if (remoteDbResponse.getDatabaseIsDeleted()) {
                databaseIsDeletedCount++;
            }
            // remember the newest replica set reported by any replica
            if ((latestReplicaSet == null || latestReplicaSet.getVersion() < remoteDbResponse.getReplicaSet().getVersion()) &&
                    remoteDbResponse.getReplicaSet().getVersion() > 0) {
                latestReplicaSet = remoteDbResponse.getReplicaSet();
            }
            numberOfResponses++;
        }

        // Needs a local replica set and at least successQuorum gracefully closed remotes; the
        // value later decides whether the database is marked initialized.
        decision.majorityIncludesLocal = hasReplicaSet && gracefullyClosedCount >= successQuorum;
        decision.allRepliesReceived = replicaResponses.size() == numberOfResponses;

        // at least a quorum of servers agree to have deleted the local database
        if (databaseIsDeletedCount >= successQuorum) {
            // Deletion is checked first, so it wins over the membership and LSN results even when
            // a remote replica is ahead.
            decision.outcome = ResetOutcome.MAJORITY_DELETED;
            return decision;
        }

        // the newest known replica set does not contain the local replica
        if (latestReplicaSet != null &&
                !latestReplicaSet.getReplicaUuidsList().contains(Long.toString(ourDeviceId))) {
            decision.outcome = ResetOutcome.LOCAL_REPLICA_DELETED;
            return decision;
        }

        // compare the local LSN with the highest remote LSN
        int lsnComparison = lsn.compareWith(decision.highestRemoteLsn);
        if (lsnComparison < 0) {
            decision.outcome = ResetOutcome.REMOTE_HAS_AUTHORITATIVE_STATE;
        } else if (lsnComparison > 0) {
            decision.outcome = ResetOutcome.LOCAL_HAS_AUTHORITATIVE_STATE;
        } else if (lsnComparison == 0) {
            // if we have a majority match, we can proceed with establishing the new epoch marker
            if (decision.sourceDevices.size() >= successQuorum) {
                decision.outcome = ResetOutcome.MAJORITY_INCLUDING_LOCAL_AT_HIGHEST_LSN;
            } else {
                // not enough replicas at the highest LSN, try again later
                decision.outcome = ResetOutcome.LOCAL_HAS_AUTHORITATIVE_STATE;
            }
        }
        return decision;
    }

    /**
     * Decide how to continue based on LSNs, and DB statuses received from the remote replicas
     */
    void handleOutcome(
            ReplicaResponses replicaResponses,
            int successQuorum,
            LogSequenceNumber lsn,
            Callback callback) {
        // Replies can arrive after a cancel; checking first keeps a canceled task from deleting or
        // promoting the database.
        if (isCancelRequested()) {
            abortReset(callback);
            return;
        }
        // The replica set is read from the registry again when the replies arrive, so a change
        // made during the LSN round is taken into account.
        ResetDecision decision = evaluateOutcome(localDevice.getDeviceId(),
                replicaSetRegistry.getReplicaSet(database.getName()),
                lsn,
                database.hasReplicaSet(),
                successQuorum,
                replicaResponses);

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Primary reset of database %s (LSN: %s), highest remote LSN %s (%s) concluded with %s (%s)",
                localDevice, database.getName(), lsn,
                decision.highestRemoteLsn, Arrays.toString(decision.sourceDevices.toArray()),
                decision.outcome, !decision.allRepliesReceived ? "consensus" : "majority");

        switch (decision.outcome) {
            case MAJORITY_INCLUDING_LOCAL_AT_HIGHEST_LSN:
                // writeToMajority comes from the graceful-close count, not from how many replicas
                // share the LSN.
                establishEpoch(localDevice, decision.majorityIncludesLocal, database, replicaSetResolver, logStore, lsn, callback);
                break;
            case LOCAL_HAS_AUTHORITATIVE_STATE:
                // A local LSN above every remote LSN establishes the epoch; otherwise the task
                // waits and repeats the whole LSN round with a fresh deadline.
                if (lsn.compareWith(decision.highestRemoteLsn) > 0) {
                    establishEpoch(localDevice, decision.majorityIncludesLocal, database, replicaSetResolver, logStore, lsn, callback);
                    break;
                }
                sleepUnlessCanceled(latestLsnRetryDelay.getInMs());
                scheduleReset(callback);
                break;
            case REMOTE_HAS_AUTHORITATIVE_STATE:
                // Catch-up starts with the first device in sourceDevices. After it succeeds the
                // whole round runs again, so the new local LSN is checked against the replicas
                // once more.
                fetchMissingState(0, lsn, decision, timeline, callback);
                break;
            case MAJORITY_DELETED:
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Deleting local database replica of %s, as majority of replicas agree having been deleted.",
                        localDevice, database.getName());
                // The task's callback is passed to the asynchronous state change, so no epoch is
                // written and failReset is not involved.
                database.setStateAsync(DatabaseState.DELETED, callback);
                break;
            case LOCAL_REPLICA_DELETED:
                String message = String.format(
                        "(d:%s) Aborting primary reset for database %s, because latest replica set does not contain local replica",
                        localDevice, database.getName());
                Logging.logMessage(Logging.LEVEL_INFO, this, message);
                // INVALID_ARGUMENTS is not CANCELLED, so failReset pauses the database.
                failReset(ErrorResponses.getErrorResponse(RPC.ErrorType.INVALID_ARGUMENTS, message), callback);
                break;
            default:
                break;
        }
    }

    /**
     * Tries sourceDevices one index at a time. Each failure moves to the next index through
     * retryFromNextTarget on the executor, and running past the end fails with IO_ERROR. Example:
     * with sources [B, C], B fails and C is tried at index 1; a failure there reaches index 2 and
     * fails the reset.
     */
    private void fetchMissingState(int currentSourceDeviceIndex, final LogSequenceNumber lsn,
            final ResetDecision decision, final ResetTimeline lastReset, final Callback<Void, ?> callback) {
        // stop if the task was canceled
        if (isCancelRequested()) {
            abortReset(callback);
            return;
        }
        // no further replicas to try
        if (currentSourceDeviceIndex >= decision.sourceDevices.size()) {
            failReset(ErrorResponses.ioError(String.format(
                    "(d:%s) Replica reset failed because current replica state could not be retrieved from " +
                            "any of the following targets: %s",
                    localDevice, decision.sourceDevices)), callback);
            return;
        }

        // create request to source device
        final DeviceId source = decision.sourceDevices.get(currentSourceDeviceIndex);
        // The range runs from the local LSN to the successor of the highest remote LSN; every
        // listed source was at that LSN when the decision was made.
        final ChunkRequest chunkRequest = new ChunkRequest(
                database.getName(),
                source,
                lsn,
                decision.highestRemoteLsn.next());

        // A step is recorded for each source attempt, so fallbacks show up as repeated
        // FETCH_MISSING_STATE entries.
        lastReset.recordStep(ResetStep.FETCH_MISSING_STATE, chunkRequest.toString());
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Primary reset to fetch missing updates for database %s: %s",
                localDevice, database.getName(), chunkRequest);
        // The task passes itself to catchUp. A result continues in onMissingUpdatesFetched and an
        // error in retryFromNextTarget.
        missingStateFetcher.catchUp(database, chunkRequest, this, new Callback<LogReplayState, RPC.RPCHeader.ErrorResponse>() {
            @Override
            public void handle(LogReplayState result) {
                onMissingUpdatesFetched(chunkRequest, result, callback);
            }

            @Override
            public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
                retryFromNextTarget(errorResponse, currentSourceDeviceIndex, lsn, decision, lastReset, callback);
            }
        });
    }

    /**
     * Missing updates have been successfully fetched from the source replica.
     */
    final void onMissingUpdatesFetched(ChunkRequest chunkRequest, LogReplayState replayState,
            Callback callback) {
        // the local replica has been deleted meanwhile
        if (!replayState.isStateFetchPending()) {
            // Reports ENTITY_NOT_FOUND straight to the callback, bypassing failReset, so no FAIL
            // step is recorded and the database is not paused.
            callback.onFailure(
                    ErrorResponses.getErrorResponse(
                            RPC.ErrorType.ENTITY_NOT_FOUND,
                            "Aborting primary reset task for database %s because replica on %s has been deleted (%s)",
                            chunkRequest.getDatabaseName(), localDevice, replayState.getState())
            );
            return;
        }
        assert replayState.getState() != DatabaseState.DELETED : replayState;

        // Cancel is checked after the replay, so the log still shows how far the catch-up got
        // before the abort.
        if (isCancelRequested()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Primary reset task for %s from replica %s canceled, new local LSN=%s, new state=%s, replica set from log=%s, effective=%s, processed %s",
                    localDevice, database.getName(), chunkRequest.getTargetDevice(),
                    replayState.getLastLsn(), replayState.getState(),
                    replayState.getReplicaSet(), replicaSetRegistry.getReplicaSet(database.getName()),
                    replayState.getStatistics());
            abortReset(callback);
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Successfully fetched missing updates for database %s from replica %s, "
                        + "new local LSN=%s, new state=%s, replica set from log=%s, effective=%s, processed %s",
                localDevice, database.getName(), chunkRequest.getTargetDevice(),
                replayState.getLastLsn(), replayState.getState(),
                replayState.getReplicaSet(), replicaSetRegistry.getReplicaSet(database.getName()),
                replayState.getStatistics());

        // continue the reset on the database's executor
        submit(new NamedTask(database.getName()) {
            @Override
            public void run() {
                // Restarting with scheduleReset asks all replicas again with a fresh deadline,
                // instead of assuming the catch-up reached the highest LSN.
                scheduleReset(callback);
            }

            @Override
            public void onError(Object error) {
                // submit delivers an error here when the task has no executor or a cancel is
                // already requested, and the reset ends through failReset.
                failReset((RPC.RPCHeader.ErrorResponse) error, callback);
            }
        });
    }

    /**
     * Runs on the catch-up error path. The next attempt is queued through submit rather than
     * called directly.
     */
    private void retryFromNextTarget(RPC.RPCHeader.ErrorResponse errorResponse,
            final int currentSourceDeviceIndex,
            final LogSequenceNumber lsn, final ResetDecision decision, final ResetTimeline lastReset, final Callback<Void, ?> callback) {
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%s) Could not fetch state from remote replica %s for %s: %s, trying next target",
                localDevice, decision.sourceDevices.get(currentSourceDeviceIndex), database.getName(),
                ErrorResponses.describe(errorResponse));

        // try the next source replica on the database's executor
        submit(new NamedTask(database.getName()) {
            @Override
            public void run() {
                // The same decision and local LSN are reused, so every fallback source is asked
                // for the same range.
                fetchMissingState(currentSourceDeviceIndex + 1, lsn, decision, lastReset, callback);
            }

            @Override
            public void onError(Object error) {
                // Same error path as after a successful catch-up: a missing executor or a pending
                // cancel fails the reset.
                failReset((RPC.RPCHeader.ErrorResponse) error, callback);
            }
        });
    }

    /**
     * Write the new epoch marker to the local replica and the majority of remote replicas.
     */
    void establishEpoch(
            final DeviceId localDevice,
            final boolean writeToMajority,
            final Database database,
            final ReplicaSetRegistry replicaSetResolver,
            final LogStage logStore,
            final LogSequenceNumber lsn,
            final Callback callback) {
        // the new epoch entry starts at the current end of the log file
        final long logPosition;
        try {
            final File logFile = logStore.getDbManager().getCurrentLogFile(database.getName());
            // A missing log file, like a failed lookup below, reports straight to the callback, so
            // neither records FAIL nor pauses the database.
            if (logFile == null) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        RPC.ErrorType.IO_ERROR,
                        "(d:%s) No log file found for database %s when starting primary reset", localDevice, database.getName()));
                return;
            }
            logPosition = logFile.length();
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }

        // The entry carries the local device id, the current time, the LSN read at the start of
        // the round and the log position read above.
        final EpochChangeEntry epochChangeEntry = new EpochChangeEntry(
                database.getName(),
                localDevice.getDeviceId(),
                Clock.currentTimeMillis(),
                lsn,
                logPosition);
        timeline.recordStep(ResetStep.ESTABLISH_NEW_EPOCH, lsn.toString());
        // A commit success continues to finishReset and an error to failReset.
        CommitCallback epochCommitCallback = new CommitCallback(localDevice.toString(),
                database,
                epochChangeEntry,
                new Callback<Long, RPC.RPCHeader.ErrorResponse>() {
                    @Override
                    public void handle(Long entryPosition) {
                        // The log commits with no result (null): the epoch entry's position is
                        // the log end read above, narrowed to int (a position above
                        // Integer.MAX_VALUE would wrap).
                        finishReset(database, logStore, (int) logPosition, writeToMajority, callback);
                    }

                    @Override
                    public void onError(RPC.RPCHeader.ErrorResponse errorResponse) {
                        failReset(errorResponse, callback);
                    }
                });
        try {
            // The entry is appended with the backup replica set from the resolver. An exception
            // thrown at once fails the reset just as a failed commit would.
            logStore.append(database.getLogChecked(),
                    epochChangeEntry,
                    replicaSetResolver.getBackupReplicaSet(database.getName()),
                    epochCommitCallback);
        } catch (ErrorResponseException e) {
            failReset(e.getErrorResponse(), callback);
        }
    }

    /**
     * Steps run in this order: set the initialized flag and close the log, switch the role from
     * PRIMARY_RESETTING to PRIMARY, set the stale flag, notify listeners, run the optional
     * consistency check, call the callback, and only then call logStore.removeDatabase. Listeners
     * therefore see the role and stale flag already updated.
     */
    private void finishReset(Database database, LogStage logStore, final int logPosition, boolean writtenToAllReplicas,
            Callback callback) {
        timeline.recordStep(ResetStep.FINISH, null);
        // writtenToAllReplicas is the majorityIncludesLocal value, or true when no remote
        // acknowledgments were needed.
        database.setInitialized(writtenToAllReplicas);
        database.closeLog(logPosition);
        this.dbReplicaState.transitionState(ReplicaRole.PRIMARY_RESETTING, ReplicaRole.PRIMARY, true);
        // Reads back the initialized flag set above, so a reset without enough gracefully closed
        // remotes leaves the primary marked stale.
        dbReplicaState.setStale(!database.isInitialized());

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Primary reset finished for database %s, now PRIMARY",
                localDevice, database.getName());

        replicationManager.notifyStateListeners(dbReplicaState);
        try {
            // start a consistency check if there is a checkpoint
            Checkpoint checkpoint = consistencyChecker.getLatestCheckpoint(database.getName());
            // A ZERO checkpoint LSN counts as no checkpoint, so checksum checks are scheduled only
            // for a real one. Lookup failures are logged and do not fail the reset.
            if (!checkpoint.getLsn().equals(LogSequenceNumber.ZERO)) {
                assert checkpoint.getHeader() != null : "Missing header: " + checkpoint.getLsn();
                replicationManager.scheduleChecksumChecks(dbReplicaState.getDatabaseName(), checkpoint.getLsn());
            }
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not trigger consistency check for database %s: %s",
                    database.getName(), e.getMessage());
        }

        callback.onSuccess(null);
        logStore.removeDatabase(database.getName());
    }

    /**
     * Failures other than cancellation pause the database before they are reported; cancellations
     * are only forwarded. The current LSN is read again only for the log message and stays null if
     * that read fails.
     */
    private void failReset(RPC.RPCHeader.ErrorResponse errorResponse, Callback callback) {
        timeline.recordStep(ResetStep.FAIL, errorResponse.getErrorMessage());
        if (errorResponse.getErrorType() != RPC.ErrorType.CANCELLED) {
            LogSequenceNumber currentLsn = null;
            try {
                currentLsn = database.getLsn();
            } catch (ErrorResponseException e) {
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Primary reset failed for database %s: %s / %s / currentLsn=%s / lsnBeforeReset=%s. Returning lease.",
                    localDevice, dbReplicaState.getDatabaseName(),
                    errorResponse.getErrorType(), errorResponse.getErrorMessage(),
                    currentLsn, lsnBeforeReset);
            database.setPaused(true);
            callback.onFailure(errorResponse);
        } else {
            callback.onFailure(errorResponse);
        }
    }

    /**
     * Records ABORT and reports CANCELLED with the cancel reason. It bypasses failReset, so the
     * database is not paused.
     */
    final void abortReset(Callback callback) {
        timeline.recordStep(ResetStep.ABORT, null);
        callback.onFailure(ErrorResponses.getErrorResponse(
                RPC.ErrorType.CANCELLED,
                "Primary reset task was canceled because " + getCancelReason()));
    }

    public static void recordResetStep(String replica, String databaseName) {
        // The key is built the same way as in ResetTimeline.recordStep, from the database name and
        // the replica.
        resetLog.text(DatabaseLogKeys.logKey(databaseName, replica));
    }

}
