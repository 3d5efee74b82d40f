/*
 * Coordinates database replication for one local device. The constructor builds the thread pools,
 * the replica set registry, the lease sender, the catch-up and sync machinery and the RPC service,
 * and this class routes calls between them. Writes reach updateReplicaSet, which sends a
 * ReplicateRequest to every backup and completes the batch once a quorum tracker has enough
 * replies. The lease checks (ensurePrimary, validateState, waitForPrimary, returnLease) read each
 * database's ReplicaSetState and turn it into success, retry, redirect or state errors. start must
 * run after construction before remove has any effect, and shutdown stops the parts in a fixed
 * order.
 */
package com.peldavik.db.replication;

import com.peldavik.proto.DBREPLICATION;
import com.peldavik.proto.RPC;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.GlobalConstantsSetterForTests;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database.ErrorForwardingCallback;
import com.peldavik.replication.subscription.ReplicationSubscriptionManager;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.replication.state.CatchupManager;
import com.peldavik.replication.state.ChunkFetcher;
import com.peldavik.replication.state.ChunkRequest;
import com.peldavik.flease2.LeaseService;
import com.peldavik.flease2.RemoteReplicaClient;
import com.peldavik.flease2.ReplicaSetController;
import com.peldavik.flease2.ReplicationSender;
import com.peldavik.db.task.ReplicationTask;
import com.peldavik.db.task.SyncTask;
import com.peldavik.db.task.TaskRunner;
import com.peldavik.database2.Database;
import com.peldavik.database2.DatabaseState;
import com.peldavik.database2.DatabaseSystem;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FailureListener;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.DynamicShardPool;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.metrics.HistogramTimer;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.proto.DBREPLICATION.GetLogSequenceNumberRequest;
import com.peldavik.proto.DBREPLICATION.GetLogSequenceNumberResponse;
import com.peldavik.proto.DBREPLICATION.ReplicateRequest;
import com.peldavik.proto.DBREPLICATION.ReplicateRequest.Builder;
import com.peldavik.proto.DBREPLICATION.ReplicateResponse;
import com.peldavik.proto.DBREPLICATION.SendReplicaSetRequest;
import com.peldavik.proto.DBREPLICATION.SendReplicaSetResponse;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RpcContext;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.rpc.server.RpcServer;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Passes itself three times to ReplicaSetController and also to ReplicaSetRegistry2,
 * RequestContext and ReplicationService, so those objects call back into the replica-set and lease
 * methods below.
 */
public class ReplicationManager implements ReplicationManager2, ReplicaSetRegistry {

    /**
     * Queue bound for replicationExecutor, default 1000. This and the other pool sizes are read
     * once in the constructor, so changing them later does not resize this instance's pools.
     */
    private static final IntegerConstant MAX_REPLICATION_QUEUE_LENGTH = new IntegerConstant(
            "db.replication.max_replication_queue_length", 1000);
    private static final IntegerConstant REPLICATION_EXECUTOR_THREAD_COUNT = new IntegerConstant(
            "db.replication.executorThreadCount", 3);
    private static final IntegerConstant MAX_TASK_QUEUE_LENGTH = new IntegerConstant(
            "db.replication.maxTaskQueueLength", 1000);
    private static final IntegerConstant TASK_THREAD_COUNT = new IntegerConstant(
            "db.replication.taskThreadCount", 3);
    /**
     * Delay before each ChecksumAssertTask runs after scheduleChecksumChecks, default two minutes.
     */
    private static final TimeConstant CHECKPOINT_CHECKSUM_ASSERT_DELAY = new TimeConstant(
            "db.replication.checkpointChecksumAssertDelayMs", 2L, TimeUnit.MINUTES);
    /**
     * How long after returnLease with a grace period checkGracePeriod rejects primary requests,
     * default 500 ms.
     */
    private static final TimeConstant LEASE_ACQUISITION_GRACE_PERIOD = new TimeConstant(
            "db.replication.leaseAcquisitionGracePeriod", 500L, TimeUnit.MILLISECONDS);
    /**
     * Upper bound on how long returnLease waits for the listener to observe the returned lease.
     */
    private static final TimeConstant RETURN_LEASE_TIMEOUT = new TimeConstant("db.replication.returnLeaseTimeout", 500L,
            TimeUnit.MILLISECONDS);
    private static final IntegerConstant ASYNC_REPLICATION_PUB_THREAD_COUNT = new IntegerConstant(
            "db.replication.asyncReplicationPubExecutorThreadCount", 3);
    /**
     * Queue bound for publishExecutor, which serves replicationLogWriter; its default of 50,000 is
     * far above the other pools.
     */
    private static final IntegerConstant MAX_ASYNC_REPLICATION_PUB_QUEUE_LENGTH = new IntegerConstant(
            "db.replication.maxAsyncReplicationPubQueueLength", 50_000);

    /**
     * One timer from this metric is started per backup in sendReplicate and handed to the quorum
     * tracker with that target.
     */
    private static final LatencyHistogramMetric BACKUP_ROUNDTRIP_LATENCY = new LatencyHistogramMetric(
            "/db/replication/backup_roundtrip_latency", "Round-trip time of replicate requests sent to backups",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    /**
     * Bound to the local device in the constructor as latencyMetric. Each sendReplicate starts one
     * timer from it and hands it to ReplicateBatchCallback.
     */
    private static final LatencyMetric REPLICATE_QUORUM_LATENCY = new LatencyMetric(
            "/db/replication/replicate_quorum_latency",
            "Round-trip time of a all-available response of replicate requests",
            LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);
    /**
     * Sleep between the polls of waitForSync.
     */
    private static final TimeConstant WAIT_FOR_SYNC_POLL_INTERVAL = new TimeConstant("db.waitForSync.pollInterval", 1L,
            TimeUnit.SECONDS);
    /**
     * Overall bound on waitForSync. It is checked only after a poll, so the real wait can exceed
     * it by up to one poll interval.
     */
    private static final TimeConstant WAIT_FOR_SYNC_TIMEOUT = new TimeConstant("db.waitForSync.timeout", 30L,
            TimeUnit.SECONDS);

    /**
     * Prepended to each target device to form the label passed to quorumTracker.send, one label
     * per backup.
     */
    private static final String DEVICE_ID_PREFIX = "device-id=";

    private final DatabaseSystem databaseSystem;
    /**
     * Sender for lease cell operations: becomePrimary, relinquishPrimary, updatePeers and
     * releaseAll. It is started in start and shut down in shutdown.
     */
    private final ReplicationSender fleaseService;
    private final ReplicaSetController replicaSetController;
    final BlockCache blockCache;
    private final ReplicationService replicationService;
    private final LogStage databaseSettings;

    /**
     * Catch-up state passed to every SyncTask. It receives replicaRpcService as its fetcher only
     * after both objects exist.
     */
    private final CatchupManager replicationState;
    /**
     * Per-database registry of ReplicaStateListener objects. It also receives states through save
     * and replica-set changes through notifyReplicaSetChanged.
     */
    private final ReplicaStateStore listenerRegistry;
    private final DynamicShardPool replicationExecutor;
    private final DynamicShardPool taskExecutor;
    /**
     * Single-thread scheduler for delayed checksum checks. Unlike the shard pools, it accepts work
     * from construction on.
     */
    private final ScheduledExecutorService verifyExecutor;

    /**
     * Runs SyncTask objects on taskExecutor. trySchedule may refuse a task, and the start methods
     * then return null.
     */
    private final TaskRunner replicationTaskQueue;
    private final RequestContext leaseController;
    /**
     * Not final: setReplicaClients can replace it. Objects built in the constructor keep the
     * instance they were given, because Java passes the reference and not the field.
     */
    ReplicationClientCache replicaClients;
    final DeviceId localDevice;

    /**
     * Read once from LEASE_ACQUISITION_GRACE_PERIOD in the constructor.
     */
    private final long leaseGracePeriodMs;

    private final ReplicaFactory replicaFactory;

    private final LatencyMetricInstance latencyMetric;
    private final DynamicShardPool publishExecutor;
    private final ReplicationSubscriptionManager replicationLogWriter;

    /**
     * Replica sets per database. isManaged depends only on whether this registry contains the
     * database.
     */
    private final ReplicaSetRegistry2 replicaSets;

    private ChunkFetcher replicaRpcService;

    /**
     * Set only at the end of a successful start, and shutdown does not reset it. remove does
     * nothing while it is false.
     */
    private boolean started;

    public ReplicationManager(String localDeviceId, String location,
            BlockCache blockCache, Checkpointer checkpointer, DatabaseSystem databaseSystem,
            TransactionLogManager transactionLogManager, LogStage databaseSettings, RpcServer ignored,
            RpcDispatcher rpcDispatcher, ChannelFactory channelFactory,
            ReplicaFactory replicaFactory, String cellThreadPrefix,
            WatchdogRegistry watchdogs)
            throws ErrorResponseException {
        // localDevice must be assigned first, because replicaSets, the thread names built through
        // getLocalDevice and every collaborator below use it.
        this.localDevice = replicaFactory.createReplica(localDeviceId);
        this.replicaSets = new ReplicaSetRegistry2(localDevice, this);

        this.databaseSystem = databaseSystem;
        this.databaseSettings = databaseSettings;
        this.replicaFactory = replicaFactory;
        this.blockCache = blockCache;

        this.latencyMetric = REPLICATE_QUORUM_LATENCY.instanceFor(DatabaseLogKeys.deviceKey(localDeviceId));

        this.leaseGracePeriodMs = LEASE_ACQUISITION_GRACE_PERIOD.getInMs();

        // Thread names are formed as prefix + pool tag + device, so the prefix must end with a
        // dash. The check runs only with assertions enabled.
        assert cellThreadPrefix.endsWith("-");
        try {
            // The three shard pools are only created here. start starts taskExecutor and
            // replicationExecutor, and publishExecutor after everything else.
            replicationExecutor = new DynamicShardPool(REPLICATION_EXECUTOR_THREAD_COUNT.get(),
                    MAX_REPLICATION_QUEUE_LENGTH.get(), false,
                    cellThreadPrefix + "Dbrepl-" + getLocalDevice());

            taskExecutor = new DynamicShardPool(TASK_THREAD_COUNT.get(), MAX_TASK_QUEUE_LENGTH.get(),
                    false,
                    cellThreadPrefix + "Dbtask-" + getLocalDevice());

            // Uncaught exceptions on the verify thread go to FatalErrorHandler, and thread names
            // are numbered through the %d in the format.
            ThreadFactory factory = new ThreadFactoryBuilder().setUncaughtExceptionHandler(
                    FatalErrorHandler.getHandler())
                    .setNameFormat(cellThreadPrefix + "Dbvrfy-" + getLocalDevice() + "-%d")
                    .build();
            verifyExecutor = Executors.newSingleThreadScheduledExecutor(factory);

            publishExecutor = new DynamicShardPool(ASYNC_REPLICATION_PUB_THREAD_COUNT.get(),
                    MAX_ASYNC_REPLICATION_PUB_QUEUE_LENGTH.get(), false,
                    cellThreadPrefix + "Dbpub-" + getLocalDevice());
            // The task queue, CatchupManager and ChunkFetcher all share taskExecutor.
            replicationTaskQueue = new TaskRunner(taskExecutor);

            this.replicationState = new CatchupManager(localDevice.toString(), taskExecutor);

            this.replicaClients = new ReplicationClientCache(
                    new ReplicaClientFactory(channelFactory));

            this.replicationLogWriter = new ReplicationSubscriptionManager(localDevice, publishExecutor,
                    databaseSystem);

            this.listenerRegistry = new ReplicaStateStore(localDeviceId, cellThreadPrefix);
            // Receives this manager three times and shares replicaClients, replicationExecutor,
            // listenerRegistry and blockCache. The sender and the task queue are handed to it only
            // in start.
            this.replicaSetController = new ReplicaSetController(localDevice,
                    replicaFactory, databaseSystem, replicaSets, this, replicationState,
                    this, replicaClients, replicationExecutor, this,
                    listenerRegistry, blockCache);

            RemoteReplicaClient remoteReplicaClient = new RemoteReplicaClient(localDevice,
                    rpcDispatcher.getTransport(), channelFactory.getRpcTargetResolver());
            this.fleaseService = new ReplicationSender(localDevice, replicaFactory, location, replicaSetController,
                    remoteReplicaClient, cellThreadPrefix, watchdogs);

            this.leaseController = new RequestContext(localDevice, databaseSystem, this,
                    blockCache, replicaFactory);
            this.replicaRpcService = new ChunkFetcher(localDevice, replicaFactory, channelFactory,
                    databaseSystem, databaseSettings, blockCache, taskExecutor);
            // CatchupManager is built before ChunkFetcher, so the fetcher can only be wired in
            // here, after both exist.
            this.replicationState.setFetcher(replicaRpcService);
            this.replicationService = new ReplicationService(localDevice, replicaFactory,
                    leaseController, this, blockCache, databaseSystem,
                    databaseSettings, transactionLogManager);

            started = false;

        } catch (IOException e) {
            // An I/O failure during construction is logged and surfaced as IO_ERROR, and no
            // instance is returned.
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "could not start replication manager because of I/O error: " + e);
        }
    }

    /**
     * Cuts the three pools sized by thread-count constants to one thread each. It must run before
     * construction, because the constructor reads these constants.
     */
    public static void overrideConstantsForTests() {
        GlobalConstantsSetterForTests.setInteger(REPLICATION_EXECUTOR_THREAD_COUNT.getName(), 1);
        GlobalConstantsSetterForTests.setInteger(TASK_THREAD_COUNT.getName(), 1);
        GlobalConstantsSetterForTests.setInteger(ASYNC_REPLICATION_PUB_THREAD_COUNT.getName(), 1);
    }

    /**
     * Affects only calls made through this manager's own field, such as sendReplicate and
     * requestPrimary.
     */
    public void setReplicaClients(ReplicationClientCache replicaClients) {
        this.replicaClients = replicaClients;
    }

    /**
     * The pools start before the controllers are initialized, the controller receives the sender
     * before the sender starts, and publishExecutor starts last. started becomes true only if no
     * step threw.
     */
    public void start(FailureListener onFailure)
            throws ErrorResponseException {
        try {
            taskExecutor.start();
            replicationExecutor.start();

            leaseController.initialize(databaseSettings);
            // replicationLogWriter is registered with a null database name, and shutdown
            // unregisters it the same way.
            listenerRegistry.register(null, replicationLogWriter);
            replicaSetController.initialize(fleaseService, databaseSettings, replicationTaskQueue);

            fleaseService.start(onFailure);
            publishExecutor.start();

        } catch (InterruptedException e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
        started = true;
    }

    /**
     * Stops task intake before the pools and releases all leases before shutting down the sender,
     * then waits at most 500 ms for the verify thread. The first exception ends the sequence and
     * is rethrown as INTERNAL_SERVER_ERROR.
     */
    public void shutdown() throws ErrorResponseException {
        try {
            replicationTaskQueue.shutdown();

            taskExecutor.shutdown();

            fleaseService.releaseAll();
            fleaseService.shutdown();

            replicationExecutor.shutdown();

            verifyExecutor.shutdown();
            verifyExecutor.awaitTermination(500L, TimeUnit.MILLISECONDS);

            listenerRegistry.shutdown();

            publishExecutor.shutdown();
            listenerRegistry.unregister(null, replicationLogWriter);
            replicationLogWriter.shutdown();
        } catch (Exception e) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    @Override
    public ReplicaSet getBackupReplicaSet(String dbName) {
        return this.replicaSets.getRemoteReplicaSet(dbName);
    }

    @Override
    public void updateReplicaSet(LogBatch batch, ReplicaSet replicaSet, List payloads) {
        RequestTrace.logLine("DB:replication:replicate");

        // A batch with no backups succeeds at once and sends nothing; payloads is not checked in
        // that case.
        if (replicaSet == null || replicaSet.isEmpty()) {
            batch.onReplicationSuccess();
            return;
        }
        // payloads is indexed like replicaSet.getReplicas(): payload i goes to replica i.
        assert payloads.size() == replicaSet.size() :
                payloads.size() + " != " + replicaSet.size() + batch;
        sendReplicate(batch, payloads, localDevice, replicaSet);
    }

    /**
     * Sends one request per replica without waiting. The batch completes later through
     * ReplicateBatchCallback, once the tracker has collected enough replies. sender becomes the
     * sender uuid of every request.
     */
    void sendReplicate(LogBatch batch, List payloads, DeviceId sender, ReplicaSet replicaSet) {
        assert payloads.size() == replicaSet.size() :
                payloads.size() + " != " + replicaSet.size() + batch;

        batch.traceAll("DB:replicate:start");

        HistogramTimer latencyTimer = latencyMetric.start();
        // One tracker per batch. It completes ReplicateBatchCallback once Quorum.forReplicate(size)
        // responses have arrived and measures the quorum latency from here.
        QuorumTracker quorumTracker = new QuorumTracker(replicaSet.size(),
                Quorum.minorityAbove(replicaSet.size()),
                DBREPLICATION.ReplicateResponse.getDefaultInstance(),
                new ReplicateBatchCallback(this, latencyTimer, batch));

        RequestTrace.logLine("DB:replication:send");
        // The requests are issued under priority 0, and try-with-resources closes the scope when
        // the loop ends, even if a send throws.
        try (ContextScope ignored = ExecutionContext.enterWithPriority(0)) {
            DBREPLICATION.ReplicateRequest.Builder rpc = DBREPLICATION.ReplicateRequest.newBuilder()
                    .setDatabaseName(batch.getDbName())
                    .setSenderReplicaUuid(sender.toString())
                    .setFirstLsn(batch.getFirstLsn().toProto())
                    .setLastLsn(batch.getLastLsn().toProto())
                    .setContainsCheckpointTrigger(batch.isCheckpointTriggered());
            // Protobuf setters reject null, so the optional source LSNs are set only when the
            // batch has them.
            if (batch.getFirstSourceLsn() != null) {
                rpc.setFirstSourceLsn(batch.getFirstSourceLsn().toProto());
            }
            if (batch.getLastSourceLsn() != null) {
                rpc.setLastSourceLsn(batch.getLastSourceLsn().toProto());
            }

            // Example: replicas [B, C] with payloads [pB, pC] give two requests, B with pB and C
            // with pC, each with its own round-trip timer.
            for (int index = 0; index < replicaSet.getReplicas().size(); index++) {
                DeviceId targetDevice = (DeviceId) replicaSet.getReplicas().get(index);
                BucketedTimer replicateLatencyTimer = BACKUP_ROUNDTRIP_LATENCY.startTimer();
                // The builder is shared across targets. Each iteration overwrites both target
                // fields before build(), so every request names only its own target.
                replicaClients.getClient(targetDevice).replicate(
                        rpc.setOBSOLETETargetDevice(targetDevice.toString())
                                .setTargetDeviceId(targetDevice.getDeviceId())
                                .build(),
                        quorumTracker.send(targetDevice, replicateLatencyTimer, DEVICE_ID_PREFIX + targetDevice),
                        (List) payloads.get(index));
            }
        }
    }

    /**
     * Does not change any replica set itself: the batch and callback go to
     * replicationLogWriter.publish.
     */
    @Override
    public void requestReplicaSetRefresh(LogBatch batch, Callback callback) {
        replicationLogWriter.publish(batch, callback);
    }

    @Override
    public ReplicationTask startReplication(String databaseName, LogSequenceNumber truncateBelowLsn,
            DeviceId targetDevice, ReplicaSetState replicaState) {
        // Returns the scheduled task, or null if the task queue refuses it, so callers must handle
        // null.
        ChunkRequest chunkRequest = new ChunkRequest(databaseName, targetDevice, truncateBelowLsn);
        SyncTask task = new SyncTask(localDevice, chunkRequest, targetDevice, replicaState,
                replicationState, databaseSystem);
        return replicationTaskQueue.trySchedule(task) ? task : null;
    }

    @Override
    public ReplicationTask startReplicationRange(String databaseName, LogSequenceNumber startLsn,
            LogSequenceNumber endLsn, DeviceId targetDevice,
            ReplicaSetState replicaState) {
        // Same as startReplication, but the chunk request is bounded by startLsn and endLsn
        // instead of a single truncation point.
        ChunkRequest chunkRequest = new ChunkRequest(databaseName, targetDevice, startLsn, endLsn);
        SyncTask task = new SyncTask(localDevice, chunkRequest, targetDevice, replicaState,
                replicationState, databaseSystem);
        return replicationTaskQueue.trySchedule(task) ? task : null;
    }

    /**
     * Returns null when the replica is already at or past the target, when waitForSync aborts or
     * sees the replica catch up, or when the queue refuses the task. It can block for the
     * wait-for-sync timeout plus one poll.
     */
    public ReplicationTask createDatabaseSyncTask(Database database, LogSequenceNumber lastAppliedLsn,
            LogSequenceNumber targetLsn,
            DeviceId targetDevice, ReplicaSetState replicaState)
            throws ErrorResponseException {
        if (lastAppliedLsn.compareWith(targetLsn) >= 0) {
            return null;
        }

        LogSequenceNumber truncateBelowLsn;
        // A database that does not exist locally copies from ZERO, without waiting.
        if (database.getState() == DatabaseState.NOT_EXISTING) {
            truncateBelowLsn = LogSequenceNumber.ZERO;
        } else {
            // give the local replica a chance to catch up before picking the truncation point
            truncateBelowLsn = waitForSync(database, targetLsn, replicaState, lastAppliedLsn);
            if (truncateBelowLsn == null) {
                return null;
            }
        }

        ChunkRequest chunkRequest = new ChunkRequest(database.getName(), targetDevice, truncateBelowLsn);
        SyncTask task = new SyncTask(localDevice, chunkRequest, targetDevice, replicaState,
                replicationState, databaseSystem);
        return replicationTaskQueue.trySchedule(task) ? task : null;
    }

    /**
     * truncateBelowLsn doubles as the LSN seen at the previous poll. Example with target 100 and
     * start 40: the first poll finds 60, logs and continues with 60; if the next poll still finds
     * 60, it returns 60. It returns null when the role leaves BACKUP/BACKUP_SYNCING or the local
     * end LSN reaches the target.
     */
    private LogSequenceNumber waitForSync(Database database, LogSequenceNumber targetLsn, ReplicaSetState replicaState,
            LogSequenceNumber truncateBelowLsn)
            throws ErrorResponseException {

        final long timeoutMs = WAIT_FOR_SYNC_TIMEOUT.getInMs();
        final long startMs = System.currentTimeMillis();
        final String dbName = database.getName();
        while (true) {
            // The role is checked before each sleep, so a role change ends the wait within one
            // poll interval.
            ReplicaRole replicaRole = replicaState.getState().getRole();
            if (replicaRole != ReplicaRole.BACKUP && replicaRole != ReplicaRole.BACKUP_SYNCING) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Database %s is in state %s while waiting to get in sync up to %s, aborting",
                        localDevice, dbName,
                        replicaRole, targetLsn);
                return null;
            }

            try {
                Thread.sleep(WAIT_FOR_SYNC_POLL_INTERVAL.getInMs());
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interrupt into an IO_ERROR
                // response.
                Thread.currentThread().interrupt();
                throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
            }

            LogSequenceNumber localLsn = database.getEndLsn();
            if (localLsn.compareWith(targetLsn) >= 0) {
                return null;
            }
            // no progress since the last poll, or waited long enough
            if (localLsn.equals(truncateBelowLsn) || (System.currentTimeMillis() - startMs) > timeoutMs) {
                return truncateBelowLsn;
            }

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Waiting for local replica of database %s to get in sync up to %s, now at %s",
                    localDevice, dbName, targetLsn, localLsn);
            truncateBelowLsn = localLsn;
        }
    }

    @Override
    public ReplicaSetState getReplica(String dbName) throws ErrorResponseException {
        // Reads the state stored on the database system entry. Errors from peekEntry propagate to
        // the caller.
        return databaseSystem.peekEntry(dbName).getReplicationState();
    }

    @SneakyThrows
    public void appendLogEntry(String dbName, String payload, RpcContext requestContext) {
        replicationLogWriter.subscribe(dbName, payload, requestContext);
    }

    @SneakyThrows
    public void flushLog(String dbName) {
        replicationLogWriter.unsubscribe(dbName);
    }

    /**
     * The grace period is checked first, so a recently returned lease is rejected before any
     * attempt to reopen the cell.
     */
    public void ensurePrimary(String dbName, ReplicaSetState replicaSetState) throws ErrorResponseException {
        checkGracePeriod(dbName, replicaSetState);

        if (replicaSetState.getState().getLeaseOwnership() == LeaseOwnership.UNKNOWN) {
            // No known lease owner: (re-)open the cell if the database has a replica set.
            ReplicaSet replicaSet = getBackupReplicaSet(dbName);
            // Without a remote replica set nothing is opened, and validateState decides on the
            // current state alone.
            if (replicaSet != null) {
                fleaseService.becomePrimary(replicaSetState.getDatabaseName(), replicaSet);
            }
        }

        // Both the retry and the reset check are enabled here, unlike in ensureLease.
        validateState(replicaSetState, true, true);
    }

    /**
     * Runs the same state checks as ensurePrimary but skips the grace period, the cell reopening
     * and the reset check.
     */
    public void ensureLease(String dbName, ReplicaSetState lease) throws ErrorResponseException {
        validateState(lease, true, false);
    }

    /**
     * Returns normally when a request may proceed. Otherwise it throws an ErrorResponseException
     * telling the client to retry, retry elsewhere or follow a redirect, or an
     * IllegalStateException when the role and the lease owner contradict. Roles other than the
     * four handled reach default and pass.
     */
    void validateState(ReplicaSetState replicaSetState, boolean allowRetry, boolean checkReset)
            throws ErrorResponseException {
        String dbName = replicaSetState.getDatabaseName();
        ReplicaStatus requestTags = replicaSetState.getState();
        ReplicaRole replicaRole = requestTags.getRole();
        switch (replicaRole) {
            case PRIMARY:
            case PRIMARY_RESETTING:
                // Every branch of this inner switch returns or throws, so the PRIMARY case never
                // falls through into BACKUP.
                switch (requestTags.getLeaseOwnership()) {
                    case LOCAL:
                        if (!requestTags.isValid()) {
                            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                                    "(d:" + localDevice
                                            + ") Local device has lost its lease for database "
                                            + replicaSetState.getDatabaseName() + ".");
                        }
                        // Writes are refused while the primary is still resetting. Only
                        // ensurePrimary passes checkReset = true; ensureLease skips this check.
                        if (checkReset && replicaRole == ReplicaRole.PRIMARY_RESETTING
                                && !replicaSetState.isNotResetting()) {
                            throw new ErrorResponseException(RPC.ErrorType.RETRY, "(d:" + localDevice
                                    + ") Local replica of database " + dbName
                                    + " is currently resetting to become primary. "
                                    + "Please retry later.");
                        }
                        return;
                    case REMOTE:
                        // A primary role with a remote lease owner is an inconsistent local state,
                        // not a client error, so it is reported as IllegalStateException.
                        throw new IllegalStateException("(d:" + localDevice + ") database "
                                + dbName + " is in state " + replicaRole + " but lease is " + requestTags);
                    case UNKNOWN:
                        throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "(d:" + localDevice
                                + ") database " + dbName + " has an outdated " + "lease: " + requestTags);
                    default:
                        return;
                }
            case BACKUP:
            case BACKUP_SYNCING:
                switch (requestTags.getLeaseOwnership()) {
                    case LOCAL:
                        throw new IllegalStateException("(d:" + localDevice + ") database "
                                + dbName + " is in state " + replicaRole + " but lease is " + requestTags);
                    case REMOTE:
                        // The redirect names the holder's qualified id, which requestPrimary later
                        // strips back to a device id.
                        assert requestTags.getLeaseDeviceId() != null;
                        throw new ErrorResponseException(
                                ErrorResponses.redirect(
                                        replicaFactory.createReplica(requestTags.getLeaseDeviceId()).getQualifiedId()));
                    case UNKNOWN:
                        // An unmanaged database passes even without a known lease.
                        if (isManaged(dbName)) {
                            // allowRetry is false on the recursive call, so at most one wait and
                            // one re-check happen.
                            if (allowRetry && replicaSetState.awaitNotUnknown()) {
                                // check once more, without a further retry
                                validateState(replicaSetState, false, checkReset);
                            } else {
                                throw new ErrorResponseException(
                                        RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "(d:" + localDevice
                                        + ") no lease for database " + replicaSetState.getDatabaseName());
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Only the settled roles PRIMARY and BACKUP pass; PRIMARY_RESETTING, BACKUP_SYNCING and the
     * rest get RETRY. A database this manager does not manage returns at once.
     */
    public void syncLease(String dbName, ReplicaSetState lease) throws ErrorResponseException {
        if (!isManaged(dbName)) {
            return;
        }
        ReplicaRole replicaRole = lease.getState().getRole();
        if (replicaRole != ReplicaRole.PRIMARY && replicaRole != ReplicaRole.BACKUP) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, "(d: " + localDevice + ") database "
                    + dbName + " is currently in state " + replicaRole);
        }
    }

    /**
     * Returns true on timeout and false once a valid primary was seen. For a database this manager
     * does not manage, it returns true immediately.
     */
    public boolean waitForPrimary(String databaseName, int timeoutMs) throws ErrorResponseException {
        if (!isManaged(databaseName)) {
            return true;
        }

        // The deadline is fixed here so that a recursive call receives only the time left.
        long deadline = Clock.currentTimeMillis() + timeoutMs;
        final CountDownLatch latch = new CountDownLatch(1);
        ReplicaStateListener listener = new CountDownListener(this, latch);
        // The listener is registered before the state is read, so a change that happens in between
        // still reaches it.
        listenerRegistry.register(databaseName, listener);
        try {
            ReplicaSetState lease = getReplica(databaseName);
            // ensurePrimary may open the cell. Its errors are swallowed below, so the wait goes on
            // regardless.
            ensurePrimary(databaseName, lease);
            ReplicaStateChange
                    state = lease.getReplicaSnapshot();
            // If a valid, non-resetting lease already exists, the current snapshot is passed to
            // the listener directly instead of waiting for a later change.
            if (state.isLeaseValid() && state.getRole() != ReplicaRole2.PRIMARY_RESETTING) {
                listener.onStateChange(state);
            }
        } catch (ErrorResponseException ignored) {
        }
        try {
            final boolean timedOut = !latch
                    .await(timeoutMs, TimeUnit.MILLISECONDS);
            if (timedOut) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Database '%s' could not detect or elect a primary replica within %d "
                                + "milliseconds.",
                        databaseName, timeoutMs);
            }
            listenerRegistry.unregister(databaseName, listener);
            // a cell that gave up (e.g. in flease's recovery period after a crash) leaves no lease:
            // it is asked for again for the time left
            int left = (int) (deadline - Clock.currentTimeMillis());
            // Example: with timeoutMs 5000, a latch released after 1200 ms while the lease is
            // still invalid leads to a second call with about 3800 ms.
            if (!timedOut && left > 0 && !getReplica(databaseName).getReplicaSnapshot().isLeaseValid()) {
                return waitForPrimary(databaseName, left);
            }
            return timedOut;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, e);
        }
    }

    /**
     * A timestamp of 0 means no grace period. Example: for a lease returned at 10,000 with the
     * default 500 ms grace, calls before 10,500 throw. The first call after that clears the
     * timestamp, so later calls return at once.
     */
    private void checkGracePeriod(String dbName, ReplicaSetState state) throws ErrorResponseException {
        long graceStartMs = state.getLeaseTimestamp();
        if (graceStartMs == 0) {
            return;
        }

        if ((graceStartMs + leaseGracePeriodMs) > Clock.currentTimeMillis()) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                    "(d:" + localDevice
                            + ") Local device is in grace period for new lease acquisition for database "
                            + dbName
                            + ".");
        }
        state.setLeaseTimestamp(0L);
    }

    public void returnLease(String databaseName, boolean enableGracePeriod) {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Returning lease of database %s%s",
                localDevice, databaseName, enableGracePeriod ? " with grace period" : ", no grace period");
        if (enableGracePeriod) {
            try {
                // A failure to set the timestamp is only logged, and the lease is still returned
                // below.
                getReplica(databaseName).setLeaseTimestamp(Clock.currentTimeMillis());
            } catch (ErrorResponseException e) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not set grace period for %s: %s",
                        localDevice, databaseName, e);
            }
            // wait (bounded) until the listener observes the returned lease
            Semaphore flag = new Semaphore(0);
            SemaphoreListener replicaChangeListener =
                    new SemaphoreListener(this, flag);
            // Registered before relinquishPrimary, so the notification about the returned lease
            // cannot arrive before the listener exists.
            listenerRegistry.register(databaseName, replicaChangeListener);

            fleaseService.relinquishPrimary(databaseName, null);
            try {
                // The result of tryAcquire is not checked: after RETURN_LEASE_TIMEOUT the method
                // continues as if the listener had fired.
                flag.tryAcquire(RETURN_LEASE_TIMEOUT.getInMs(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            listenerRegistry.unregister(databaseName, replicaChangeListener);
        } else {
            // Without a grace period, the method returns right after relinquishing, without
            // waiting for any listener.
            fleaseService.relinquishPrimary(databaseName, null);
        }
    }

    /**
     * Does nothing before start and for unmanaged databases. Failures while cancelling tasks or
     * closing the cell are logged, and the replica set is still removed and the metrics recorded.
     */
    public void remove(String databaseName, boolean disableLogAccess) {
        if (!started) {
            return;
        }

        if (!isManaged(databaseName)) {
            return;
        }
        try {
            // cancel the database's tasks, then close its cell and wait for that
            replicationTaskQueue.failTask(databaseName, "database is closed");

            RpcFuture cellClosed = RpcFuture.create();
            fleaseService.relinquishPrimary(databaseName, cellClosed);
            // Blocks until the sender completes cellClosed, so the replica set is removed only
            // after the cell has closed or the wait has failed.
            cellClosed.await();
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }

        replicaSets.removeReplicaSet(databaseName, disableLogAccess);

        replicationTaskQueue.recordTaskMetrics(databaseName, localDevice.toString());
    }

    public boolean isManaged(String dbName) {
        return this.replicaSets.containsDatabase(dbName);
    }

    /**
     * If the local device was in the old set, the new set's members go to the sender as peers.
     * Otherwise, including a null old set, the cell is closed. Listeners are told in both cases,
     * with the old set.
     */
    void onReplicaSetChanged(String dbName, ReplicaSet oldRs,
            ReplicaSet newRs) {
        if (oldRs != null && oldRs.contains(localDevice)) {
            fleaseService.updatePeers(dbName, newRs);
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Database %s closes flease cell because it is not part of the "
                            + "replica set: %s",
                    localDevice, dbName, oldRs);
            fleaseService.relinquishPrimary(dbName, null);
        }
        listenerRegistry.notifyReplicaSetChanged(dbName, oldRs);
    }

    /**
     * Returns true when no replica set is known or the local device belongs to it. Returns false
     * after relinquishing the lease because the device is not a member.
     */
    public boolean releaseLeaseIfUnassigned(String dbName) {
        ReplicaSet rs = this.replicaSets.getReplicaSet(dbName);
        if (rs == null) {
            return true;
        }

        if (!rs.contains(localDevice)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Database %s returns lease because it is not part of the "
                            + "replica set: %s",
                    localDevice, dbName, rs);
            fleaseService.relinquishPrimary(dbName, null);
            return false;
        }
        return true;
    }

    @Override
    public ReplicaSet getReplicaSet(String dbName) {
        return this.replicaSets.getReplicaSet(dbName);
    }

    public ReplicaSet addReplica(String dbName, DeviceId replicaToAdd, long version)
            throws ErrorResponseException {
        ReplicaSet rs = this.replicaSets.getReplicaSet(dbName);
        // Adding to a database without a replica set is an error, not a no-op.
        if (rs == null) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                    "Could not add replica as " + dbName + " has no replica set");
        }

        // Only the next version is applied. With a set at version 7, version 8 adds the replica. A
        // repeated 8 then meets version 8, fails 8 == 9 - 1, and returns the current set
        // unchanged, so duplicates and stale or skipped versions are ignored.
        if (rs.getVersion() != (version - 1)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Ignoring replica add operation (+%s, %d) for database %s because we know %s",
                    localDevice, replicaToAdd, version, dbName, rs);
            return rs;
        }

        // withAdded builds the new set with the given version, and the registry then holds the new
        // set.
        ReplicaSet newRs = rs.withAdded(replicaToAdd, version);
        this.replicaSets.setReplicaSet(dbName, newRs);
        return newRs;
    }

    public void setReplicaSet(String dbName, ReplicaSet replicaSet) {
        // A null set is rejected only when assertions are enabled.
        assert replicaSet != null : dbName;
        this.replicaSets.setReplicaSet(dbName, replicaSet);
    }

    /**
     * Removes the replica set the same way remove does, but without the started check, task
     * cancelling or cell closing.
     */
    public void setClosed(String dbName, boolean disableLogAccess) {
        this.replicaSets.removeReplicaSet(dbName, disableLogAccess);
    }

    @Override
    public void sendReplicaSet(String dbName, DeviceId replicaToAdd, LogSequenceNumber lsn,
            ReplicaSet replicaSet, long newVersion, final Callback callback) {
        // The caller passes the set from before the addition, and newVersion must be exactly one
        // higher; both rules are checked only with assertions.
        assert !replicaSet.contains(replicaToAdd) : replicaSet + "+" + replicaToAdd;
        assert (replicaSet.getVersion() + 1) == newVersion : replicaSet;

        DBREPLICATION.SendReplicaSetRequest req = DBREPLICATION.SendReplicaSetRequest.newBuilder()
                .setSenderId(localDevice.toString()).setDatabaseName(dbName)
                .setLsn(lsn.toProto()).setReplicaSet(replicaSet.toProto())
                .setTargetDevice(replicaToAdd.toString()).setReplicaSetVersion(newVersion)
                .build();

        RpcControl control = RpcControl.create(DBREPLICATION.SendReplicaSetResponse
                .getDefaultInstance());
        // Asynchronous: RpcResultHandler drives the callback when the target replies or fails.
        control.setDefaultExecutorListener(new RpcResultHandler(this, callback));
        this.replicaClients.getClient(replicaToAdd).sendReplicaSet(req, control);
    }

    /**
     * Returns normally when the local replica may act or is not behind the primary. Throws RETRY
     * when it lags and a sync task was scheduled. Lease errors other than REDIRECT pass through
     * unchanged.
     */
    public void requestPrimary(Database database, ReplicaSetState replicaSetState) throws ErrorResponseException {
        String dbName = database.getName();
        if (!isManaged(dbName)) {
            return;
        }

        try {
            ensurePrimary(dbName, replicaSetState);
        } catch (ErrorResponseException e) {
            if (e.getErrorType() != RPC.ErrorType.REDIRECT) {
                throw e;
            }
            // another device holds the lease: compare with its last acknowledged LSN
            final String primaryDeviceId = RpcTargets
                    .stripTargetPrefix(e.getErrorResponse().getRedirectTarget());
            final DeviceId primary = replicaFactory.createReplica(primaryDeviceId);

            DBREPLICATION.GetLogSequenceNumberRequest req = DBREPLICATION.GetLogSequenceNumberRequest
                    .newBuilder()
                    .setTargetDevice(primaryDeviceId)
                    .setDatabaseName(dbName)
                    .build();

            DBREPLICATION.GetLogSequenceNumberResponse resp;
            try {
                RpcControl control = RpcControl.create(GetLogSequenceNumberResponse.getDefaultInstance());
                // The call is made through control and the response is read from it right after;
                // an IOException becomes RETRY.
                replicaClients.getClient(primary).getLogSequenceNumber(req, control);
                resp = (GetLogSequenceNumberResponse) control.getResponse();
            } catch (IOException ioe) {
                throw new ErrorResponseException(RPC.ErrorType.RETRY, ioe);
            }
            LogSequenceNumber primaryLsn = new LogSequenceNumber(resp.getLastAcknowledgedLsn());
            LogSequenceNumber backupLsn = database.getEndLsn();

            // Equal LSNs count as in sync, and no sync task is created for them.
            if (backupLsn.compareWith(primaryLsn) < 0) { // backup lags behind primary
                String errorMsg =
                        "Replica " + localDevice + " of " + dbName
                                + " is not in sync w/ primary device " + primaryDeviceId
                                + ": local last acknowledged LSN=" + backupLsn
                                + ", primary's last acknowledged LSN=" + primaryLsn;
                // This may block in waitForSync for up to WAIT_FOR_SYNC_TIMEOUT while the local
                // replica catches up.
                ReplicationTask syncTask = createDatabaseSyncTask(database, backupLsn, primaryLsn,
                        primary,
                        replicaSetState);
                // With no task (already caught up, wait aborted or queue refused), the method
                // returns normally even though the backup was behind.
                boolean isSyncProceeding = (syncTask != null);
                if (isSyncProceeding) {
                    throw new ErrorResponseException(RPC.ErrorType.RETRY, errorMsg);
                }
            }
        }
    }

    public void deliverPendingTasks() {
        // Waits for the tasks from getTasks one after another, so the total wait is the time until
        // the slowest of them finishes.
        for (ReplicationTask task : replicationTaskQueue.getTasks()) {
            task.awaitFinished();
        }
    }

    /**
     * @return true if the local device is a primary.
     */
    public boolean isPrimary(String dbName) {
        try {
            ReplicaSetState lease = getReplica(dbName);
            // Only PRIMARY counts: a PRIMARY_RESETTING replica and any lookup error both yield
            // false.
            return lease.getState().getRole() == ReplicaRole.PRIMARY;
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not check if primary %s: %s",
                    localDevice, dbName, e);
            return false;
        }
    }

    public void scheduleChecksumChecks(String dbName, LogSequenceNumber delayUntilCheckpoint) {
        ReplicaSet replicaSet = this.replicaSets.getReplicaSet(dbName);
        // A missing or single-member set gets no checks. Otherwise each member of the set gets one
        // delayed check, marked as modifying.
        if (replicaSet == null || replicaSet.size() == 1) {
            return;
        }
        List<DeviceId> replicas = replicaSet.getReplicas();
        if (replicas.size() <= 1) {
            return;
        }
        for (DeviceId peer : replicas) {
            scheduleRetry(peer, dbName, delayUntilCheckpoint, true);
        }
    }

    private void scheduleRetry(final DeviceId peer, final String dbName, final LogSequenceNumber lsn, boolean isModifying) {
        ChecksumAssertTask retryTask = new ChecksumAssertTask(
                this, dbName, lsn, peer, isModifying);
        try {
            // Tasks the executor rejects, such as after shutdown, are dropped without notice.
            verifyExecutor.schedule(retryTask, CHECKPOINT_CHECKSUM_ASSERT_DELAY.getInMs(),
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // ignored
        }
    }

    public DeviceId getLocalDevice() {
        return localDevice;
    }

    public DBREPLICATIONServiceSkeleton getReplicationService() {
        return replicationService;
    }

    public LeaseService getLeaseService() {
        // Exposes the lease state held by the sender; getLeaseMonitor below returns the sender's
        // flease service.
        return fleaseService.getFleaseState();
    }

    public FleaseService getLeaseMonitor() {
        return fleaseService.getFlease();
    }

    public void addDatabaseListener(String dbName, DatabaseListener listener) {
        listenerRegistry.addDatabaseListener(dbName, listener);
    }

    public void registerListener(String dbName, ReplicaStateListener listener) {
        listenerRegistry.register(dbName, listener);
    }

    public void unregisterListener(String dbName, ReplicaStateListener listener) {
        listenerRegistry.unregister(dbName, listener);
    }

    public void notifyStateListeners(ReplicaSetState replicaSetState) {
        // Passes the state to listenerRegistry.save, where any notification happens.
        listenerRegistry.save(replicaSetState);
    }

    public ReplicationSubscriptionManager getReplicationLogWriter() {
        return replicationLogWriter;
    }

    public void checkLeases() {
        // Delegates the whole lease check to the RequestContext built in the constructor.
        leaseController.checkLeases();
    }

    /**
     * Collects the last acknowledged LSNs from every remote replica. Once the tracker has
     * requiredAcks responses, ReplicaRemovalLsnHandler decides on the transfer to the candidate;
     * ErrorForwardingCallback wraps it together with replicationExecutor. With no remote set, the
     * callback succeeds at once.
     */
    public void transferPrimary(Database database, final DeviceId candidate,
            final Callback callback) throws ErrorResponseException {
        final ReplicaSet replicaSet = this.replicaSets.getRemoteReplicaSet(database.getName());
        if (replicaSet == null || replicaSet.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        final List<DeviceId> peers = replicaSet.getReplicas();
        // Unlike becomePrimary, the quorum here is derived from the peer count alone, without
        // adding the local device.
        final int requiredAcks = Quorum.minorityBelow(peers.size());

        final LogSequenceNumber localLsn;
        try {
            // A failure to read the local LSN goes to the callback instead of being thrown, and no
            // request is sent.
            localLsn = database.getLsn();
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }

        QuorumRequest lsnCollectionRequest = new QuorumRequest(
                peers.size(),
                requiredAcks,
                DBREPLICATION.GetLogSequenceNumberResponse.getDefaultInstance(),
                new ErrorForwardingCallback(
                        database.getName(), replicationExecutor,
                        new ReplicaRemovalLsnHandler(this, localLsn,
                                database, candidate, peers, callback)));

        for (DeviceId peer : peers) {
            // Each request carries the sender id and the local LSN, so a peer learns how far this
            // device is.
            DBREPLICATION.GetLogSequenceNumberRequest peerRequest = DBREPLICATION.GetLogSequenceNumberRequest
                    .newBuilder()
                    .setDatabaseName(database.getName()).setTargetDevice(peer.toString())
                    .setSenderId(localDevice.toString()).setSenderLsn(localLsn.toProto())
                    .build();
            replicaClients.getClient(peer).getLogSequenceNumber(peerRequest,
                    lsnCollectionRequest.send(peer));
        }
    }

    /**
     * Mutates acknowledged. Example: with local A, peers [B, C], candidate C and acknowledged {C},
     * newDeviceSet becomes [B, A] and acknowledged becomes {A}, so the count is 1 against
     * quorumSize(2).
     */
    static void checkReplicaRemoval(Database database, DeviceId localDevice, DeviceId candidate,
            List<DeviceId> peers,
            Set<DeviceId> acknowledged) throws ErrorResponseException {
        // replica set as it would be after the removal
        List<DeviceId> newDeviceSet = new ArrayList<>(peers);
        newDeviceSet.add(localDevice);
        newDeviceSet.remove(candidate);
        int requiredAcks = Quorum.quorumSize(newDeviceSet.size());

        // The local device always counts as acknowledged and the candidate never does, whatever
        // their responses said.
        acknowledged.add(localDevice);
        acknowledged.remove(candidate);

        int ackCount = acknowledged.size();
        if (ackCount < requiredAcks) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                    "(d:" + localDevice + ") " + database.getName()
                            + " is not ready for replica remove d:"
                            + candidate + ", only " + ackCount + "/" + requiredAcks
                            + " (" + acknowledged + "/" + newDeviceSet + ")"
                            + " replicas are currently in sync");
        }
    }

    /**
     * Same LSN collection as transferPrimary, but the quorum counts the local device through the +
     * 1. QuorumLsnHandler receives requiredAcks and the full replica set to complete the callback.
     */
    public void becomePrimary(Database database, final Callback callback) throws ErrorResponseException {
        final ReplicaSet replicaSet = this.replicaSets.getRemoteReplicaSet(database.getName());
        if (replicaSet == null || replicaSet.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        final List<DeviceId> peers = replicaSet.getReplicas();
        final int requiredAcks = Quorum.minorityBelow(peers.size() + 1);

        final LogSequenceNumber localLsn;
        try {
            localLsn = database.getLsn();
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }

        QuorumRequest lsnCollectionRequest = new QuorumRequest(
                peers.size(),
                requiredAcks,
                DBREPLICATION.GetLogSequenceNumberResponse.getDefaultInstance(),
                new ErrorForwardingCallback(
                        database.getName(), replicationExecutor,
                        new QuorumLsnHandler(this, localLsn,
                                requiredAcks, database, replicaSet, callback)));

        for (DeviceId peer : peers) {
            DBREPLICATION.GetLogSequenceNumberRequest peerRequest = DBREPLICATION.GetLogSequenceNumberRequest
                    .newBuilder()
                    .setDatabaseName(database.getName()).setTargetDevice(peer.toString())
                    .setSenderId(localDevice.toString()).setSenderLsn(localLsn.toProto())
                    .build();
            replicaClients.getClient(peer).getLogSequenceNumber(peerRequest,
                    lsnCollectionRequest.send(peer));
        }
    }

    /**
     * Keeps the peers whose last acknowledged LSN is at least lsn. Example with lsn 50: B at 50
     * and C at 49 give {B}, since an equal LSN counts. Peers absent from the responses are never
     * in the result.
     */
    static Set<DeviceId> selectAcknowledged(LogSequenceNumber lsn,
            ReplicaResponses acknowledged) {
        Set<DeviceId> active = new HashSet<>();
        for (AbstractMap.SimpleEntry<DeviceId, DBREPLICATION.GetLogSequenceNumberResponse> ack : acknowledged) {
            LogSequenceNumber peerLsn = new LogSequenceNumber(
                    ack.getValue().getLastAcknowledgedLsn());
            DeviceId peer = ack.getKey();
            if (peerLsn.compareWith(lsn) >= 0) {
                active.add(peer);
            }
        }
        return active;
    }
}
