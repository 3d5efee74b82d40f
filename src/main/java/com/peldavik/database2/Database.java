/*
 * Each instance moves through DatabaseState values set by setState: it starts INSTANTIATED,
 * becomes INITIALIZING while initializeInternal, reinitializeFromLog or reinitializeFromCheckpoint
 * load the newest checkpoint and replay the log into a LogReplayState, and replayLog then settles
 * the final state and replica set. Writes apply a BatchUpdate to the in-memory indexes under the
 * shared barrier and append it to the log stage with a CommitCallback. Reads use the live indexes
 * or a cached checkpoint chosen by lsn. Write and replication errors move an ACTIVE database
 * through RESETTING back to initialization.
 */
package com.peldavik.database2;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Bytes;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.LongConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.MetricKeys;
import com.peldavik.database.RetentionManager;
import com.peldavik.database.RetentionPolicy;
import com.peldavik.database.log.replica.DatabaseListener;
import com.peldavik.database.store.IndexComponent;
import com.peldavik.database.kv.ByteComparators;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpoint;
import com.peldavik.checkpoint.CheckpointQueue;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.db.log.exec.ExecutionQueue;
import com.peldavik.db.overlay.CursorOptions;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaBacklog;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.db.replication.ReplicationService;
import com.peldavik.db.replication.async.AsyncReplicationManager;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.replication.state.CheckpointSyncContext;
import com.peldavik.replication.state.CheckpointChunkFetcher;
import com.peldavik.replication.state.StateFetcher;
import com.peldavik.replication.state.ReplicationStateTask;
import com.peldavik.replication.log.LogReplayState;
import com.peldavik.replication.log.LogReplayer;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.log.DatabaseCreateEntry;
import com.peldavik.b.f.log.DatabaseDeleteEntry;
import com.peldavik.b.f.log.EpochChangeEntry;
import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.b.f.log.ReplicaAddLogEntry;
import com.peldavik.b.f.log.ReplicaLogEntry;
import com.peldavik.b.f.log.ReplicaRemoveLogEntry;
import com.peldavik.b.f.log.SetComparatorLogEntry;
import com.peldavik.b.f.log.UpdateLogEntry;
import com.peldavik.b.f.replica.CheckpointCallback;
import com.peldavik.b.f.replica.LogEntryListener;
import com.peldavik.b.f.replica.LogIterator;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.b.f.replica.ReplicaLogState;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.database.transaction.IsolationLevel;
import com.peldavik.database.transaction.LatchTable;
import com.peldavik.database.transaction.LogInitTask;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Lease;
import com.peldavik.foundation.concurrent.MonitoredLock;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.concurrent.ReferenceTracker;
import com.peldavik.foundation.concurrent.ShardExecutor;
import com.peldavik.foundation.concurrent.SyncFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.metrics.LatencyMetricInstance;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.UnitFormatter;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One database instance on one device: owns its transaction log, in-memory indexes, checkpoint
 * bookkeeping and, when a replication manager is present, its replica set and epoch tracking.
 * State changes go through setState, and writers hold the barrier in shared mode while checkpoints
 * and replica set changes take it exclusively.
 */
public class Database implements ReplicaManager {

    /**
     * Set to the new state's name by every accepted setState call and removed again in
     * releaseResources.
     */
    private static final ErrorEvent STATE_METRIC =
            new ErrorEvent("/db/state", "Access state of a database");
    /**
     * Holds the last reason given to markBadState, keyed by the database and device labels.
     */
    private static final ErrorEvent BAD_STATE_ERROR_METRIC =
            new ErrorEvent("/db/bad_state_error", "Reason for BAD_STATE of a database");
    /**
     * Set by replayLog only when a corrupted log tail cannot be truncated; the value is the log
     * file and the last good offset joined by a colon.
     */
    private static final ErrorEvent LOG_CORRUPTION_METRIC =
            new ErrorEvent("/db/log_corruption",
                    "Database log files with corrupted log entries (path:offset)");
    /**
     * Filled by setupReplay from the replay statistics after each log replay.
     */
    private static final Metric LOG_REPLAY_DURATION_METRIC =
            new Metric("/db/log_replay_duration", Metrics.MetricDescription.Unit.MILLISECONDS,
                    "Total duration of the log replay when initializing the database");
    /**
     * Lookup and update latency are keyed per device, not per database, so all databases on one
     * device feed the same two histograms.
     */
    private static final LatencyMetric LOOKUP_LATENCY_METRIC =
            new LatencyMetric("/db/lookup_latency", "latency for lookup operations",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    private static final LatencyMetric UPDATE_LATENCY_METRIC =
            new LatencyMetric("/db/update_latency", "latency for update operations",
                    LatencyHistogramMetric.LATENCY_BOUNDS_MICROS);
    /**
     * Updated by setLastCheckpointTimestamp, which loadCheckpointInfo calls with the loaded
     * checkpoint's timestamp.
     */
    private static final Metric LAST_CHECKPOINT_TIMESTAMP_METRIC =
            new Metric("/db/last_checkpoint_timestamp", Metrics.MetricDescription.Unit.MILLISECONDS,
                    "Last checkpoint's UNIX timestamp (milliseconds since 1970)");
    /**
     * Records, as text, the checkpoint lsn that loadCheckpointInfo found, including the INITIAL
     * lsn when no checkpoint exists.
     */
    private static final ErrorEvent CHECKPOINT_LSN_ON_LOAD_METRIC =
            new ErrorEvent("/db/checkpoint_lsn_on_load",
                    "Current checkpoint LSN when the database was last loaded");
    /**
     * Incremented in submitCommit right after the entry is handed to the log stage, so it counts
     * each submitted entry whatever its later commit outcome.
     */
    private static final CounterMetric TRANSACTION_COMMIT_METRIC =
            new CounterMetric("/db/transaction_commit", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of successfully committed read-write transactions");
    /**
     * Bumped by flushWriteQueue, which updateAtomic calls for an empty batch.
     */
    private static final CounterMetric TRANSACTION_READ_ONLY_METRIC =
            new CounterMetric("/db/transaction_read_only", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of finished read-only transactions");
    /**
     * Handed to the LatchTable built in the constructor; the counting happens there.
     */
    private static final CounterMetric TRANSACTION_COLLISIONS_METRIC =
            new CounterMetric("/db/transaction_collisions", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of transactions rejected due to collisions");
    /**
     * Advanced only after a scan iterator was created without an exception.
     */
    private static final CounterMetric ITERATIONS_METRIC =
            new CounterMetric("/db/iterations", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of successfully performed iterations");
    /**
     * 1.0 from beginCheckpoint until endCheckpoint sets it back to 0.0.
     */
    private static final Metric CHECKPOINT_IN_PROGRESS_METRIC =
            new Metric("/db/checkpoint_in_progress",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Database has checkpoint in progress");
    /**
     * Counts rejections from the sampled in-memory size check in prepareRead.
     */
    private static final CounterMetric CHECKPOINTING_BACKPRESSURE_NORMAL_METRIC =
            new CounterMetric("/db/checkpointing_backpressure_normal",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of normal transactions rejected with QUEUE_FULL due to checkpointing " +
                            "backpressure");
    /**
     * Counts callers that asked for backpressure and were refused because a checkpoint was
     * running.
     */
    private static final CounterMetric CHECKPOINTING_BACKPRESSURE_LOW_PRIORITY_METRIC =
            new CounterMetric("/db/checkpointing_backpressure_low_priority",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of low-priority transactions rejected with QUEUE_FULL " +
                            " due to checkpointing backpressure");

    /**
     * Default 1024 * 1024 * 1024 = 1,073,741,824 bytes (1 GiB); checkFreeDiskSpace refuses work
     * when the log manager reports less.
     */
    public static final LongConstant MIN_FREE_DISK_SPACE =
            new LongConstant("database.minFreeDiskSpace", 1024 * 1024 * 1024);
    /**
     * Default 256 * 1024 * 1024 = 268,435,456 bytes; checkpointIfNeeded triggers a checkpoint once
     * the current log file grows beyond it.
     */
    private static final LongConstant LOG_SIZE_THRESHOLD =
            new LongConstant("databaseManager.logSizeThresholdForCheckpoint", 256 * 1024 * 1024);
    /**
     * The L suffix makes the product a long: 2 * 1024 * 1024 * 1024 = 2,147,483,648, one more than
     * Integer.MAX_VALUE, so int arithmetic would wrap to a negative number. A limit of zero or
     * less switches the size sampling in prepareRead off.
     */
    private static final LongConstant CHECKPOINTING_BACKPRESSURE_LIMIT =
            new LongConstant("database.checkpointingBackpressureLimit", 2 * 1024 * 1024 * 1024L);
    /**
     * With the default 100, prepareRead samples the in-memory size only when the stored
     * transaction hash is divisible by 100.
     */
    private static final IntegerConstant IN_MEMORY_SIZE_SAMPLING_RATE =
            new IntegerConstant("databaseManager.inMemorySizeSamplingRate", 100);
    /**
     * When true, setReadOnly also admits BAD_STATE, so reads can still be served by a database
     * whose replay failed.
     */
    private static final BooleanConstant READ_ONLY_ACCESS_IN_BAD_STATE =
            new BooleanConstant("database.readOnlyAccessInBadState", false);
    /**
     * Default 5 seconds; acquireSharedAccess waits at most this long for the shared barrier.
     */
    protected static final TimeConstant BARRIER_TIMEOUT =
            new TimeConstant("database.barrierTimeout", 5, TimeUnit.SECONDS);
    /**
     * Default one minute; used by beginCheckpoint and by both replica set change paths when they
     * take the barrier exclusively.
     */
    protected static final TimeConstant EXCLUSIVE_BARRIER_TIMEOUT =
            new TimeConstant("database.exclusiveBarrierTimeout", 1, TimeUnit.MINUTES);
    /**
     * Capacity of checkpointCache, the number of loaded checkpoints getCheckpointAt keeps by lsn.
     */
    private static final IntegerConstant CHECKPOINTS_LRU_CACHE_SIZE =
            new IntegerConstant("database.checkpoints.lruCache.size", 10);
    /**
     * Base value for autoCheckpointIntervalMs, which adds up to 30% jitter per instance.
     */
    private static final TimeConstant AUTO_CHECKPOINT_DELAY =
            new TimeConstant("database.checkpointer.autoCheckpointDelay", 12, TimeUnit.HOURS);
    /**
     * When false, replayLog never tries to truncate a corrupted log tail and moves the database to
     * BAD_STATE instead.
     */
    private static final BooleanConstant FIX_CORRUPTED_LOG =
            new BooleanConstant("database.fixCorruptedLog", true);
    static final TimeConstant resetTimeout =
            new TimeConstant("database.resetTimeout", 5, TimeUnit.SECONDS);


    /**
     * Thrown by beginCheckpoint when the in-progress flag was already set; one prebuilt immutable
     * proto is reused for every rejection.
     */
    public static final com.peldavik.proto.RPC.RPCHeader.ErrorResponse CHECKPOINT_IN_PROGRESS_RESPONSE =
            com.peldavik.proto.RPC.RPCHeader.ErrorResponse.newBuilder()
                    .setErrorType(com.peldavik.proto.RPC.ErrorType.ENTITY_IN_USE)
                    .setErrorMessage("A checkpoint is already being created at the moment.")
                    .build();
    /**
     * The single exception object prepareRead throws for both backpressure rejections, with error
     * type QUEUE_FULL.
     */
    public static final ErrorResponseException THRESHOLD_EXCEEDED_ERROR =
            new ErrorResponseException(com.peldavik.proto.RPC.ErrorType.QUEUE_FULL,
                    "Checkpoint in progress and in-memory database size exceeds threshold.");
    /**
     * Appended to the database name to form the barrier's name, so a database named "orders" gets
     * a lock named "orders_barrier".
     */
    private static final String BARRIER_SUFFIX = "_barrier";

    final String databaseName;
    /**
     * Encoded once here as UTF-8 so getNameBytes returns the same ByteString on every call.
     */
    private final ByteString nameBytes;
    /**
     * Null when built through the short constructor; used for segment iteration, the write queue,
     * current file lookup and free disk space.
     */
    private final TransactionLogManager logManager;
    final LogStage logStage;
    /**
     * Null when the database runs without replication; replication branches below test this field
     * before using it.
     */
    final ReplicationManager replicationManager;
    private final AsyncReplicationManager asyncReplicationManager;
    private final LogReplayer logReplayer;
    /**
     * Only scheduleInitialize uses it, to run InitializeTask after a delay.
     */
    final ScheduledExecutorService executor;
    /**
     * Configuration values are read once in the constructor, so later constant changes do not
     * affect an existing instance.
     */
    private final boolean readOnlyInBadState;
    private final long minFreeDiskSpace;
    private final DatabaseListener stateListener;
    // Not final: setDeviceId relabels a database opened under a temporary device (import).
    String deviceName;
    /**
     * Null without a replication manager, in which case getDeviceId reports -1.
     */
    DeviceId localDeviceId;
    private final ReplicaFactory replicaFactory;
    private final AccessTracker accessTracker;
    private final long logSizeThreshold;
    private final long checkpointingBackpressureLimit;
    private final int inMemorySizeSamplingRate;
    private final BlockCache blockCache;
    private final Checkpointer checkpointer;
    protected final RetentionManager retentionManager;
    /**
     * Set by beginCheckpoint and cleared by endCheckpoint; its monitor also guards
     * inMemorySizeExceeded so the flag and the sampled result change together.
     */
    private final AtomicBoolean checkpointInProgress;
    /**
     * Fixed per instance at construction; checkpointIfNeeded compares the age of the last
     * checkpoint against it.
     */
    private final long autoCheckpointIntervalMs;
    private final long barrierTimeoutMs;
    /**
     * Volatile because the automatic checkpoint check reads it without holding any lock.
     */
    private volatile long lastCheckpointTimestamp;

    private final LatencyMetricInstance lookupLatency;
    private final LatencyMetricInstance updateLatency;
    private final Counter commitCounter;
    private final Counter readOnlyCounter;
    private final Counter collisionCounter;
    private final Counter iterationCounter;
    private final Counter backpressureNormalCounter;
    private final Counter backpressureLowPriorityCounter;
    /**
     * Maps an lsn to the IndexedDatabase loaded from that checkpoint; getCheckpointAt synchronizes
     * on this cache object for every lookup and load.
     */
    private final com.peldavik.foundation.LruCache checkpointCache;
    /**
     * Filled by addCustomIndex before indexes exist; loading, replay, updates and closing each
     * loop over every element.
     */
    private final List<IndexComponent> customIndexes;


    /**
     * getLockTable returns this table, built with the collision counter; getStore and
     * initializeIndexes use the lock table owned by the indexes instead.
     */
    private final LatchTable lockTable;
    private boolean initialized;

    /**
     * Null until initializeIndexes or setIndexes runs; holds the live data that writes change and
     * that reads without an lsn see.
     */
    private IndexedDatabase indexes;
    /**
     * Volatile so state checks made outside the barrier see the latest value; writes go through
     * setState.
     */
    volatile DatabaseState state;
    protected final ReplicaLogState log;
    /**
     * Null without replication, as are replicaBacklog and localDeviceId.
     */
    private final ReplicaSetState replicationState;
    private final ReplicaBacklog replicaBacklog;

    /**
     * Set only inside the checkpointInProgress monitor in prepareRead and cleared by
     * endCheckpoint.
     */
    private volatile boolean inMemorySizeExceeded;
    private volatile boolean snapshotsEnabled;
    private volatile long syncTimestamp;
    /**
     * The task cancelRunningTask cancels when the database is purged or shut down.
     */
    private volatile CancellableTask runningTask;
    private volatile int transactionCounter;

    /**
     * Backup targets handed to the log stage with each commit; updateReplicaSetAssignment stores
     * it without the local device.
     */
    volatile ReplicaSet replicaSet;



    /**
     * Writers hold it shared through updateAtomic or acquireSharedAccess; setState,
     * beginCheckpoint and the replica set change paths take it exclusively.
     */
    protected final MonitoredLock barrier;

    /**
     * Builds a database with no replication, async replication, log manager, replayer or
     * checkpointer; methods that use those fields directly will throw NullPointerException on such
     * an instance.
     */
    protected Database(String databaseName, BlockCache checkpointStore, LogStage logStage) {
        // Only the name, block cache and log stage are passed; without a replication manager no
        // replica state, backlog or local device id is created.
        this(databaseName, checkpointStore, null, logStage, null, null, null, null, null, null,
                null, null);
    }

    Database(String databaseName, BlockCache blockCache,
             TransactionLogManager logManager,
             LogStage logStage,
             ReplicationManager replicationManager,
             AsyncReplicationManager asyncReplicationManager,
             LogReplayer logReplayer,
             ScheduledExecutorService executor,
             DatabaseListener stateListener,
             String deviceName,
             ReplicaFactory replicaFactory,
             Checkpointer checkpointer) {
        // The name is the key for logs, checkpoints, metrics and the barrier name, so it must not
        // be empty.
        assert !databaseName.isEmpty();
        this.databaseName = databaseName;
        this.nameBytes = ByteString.copyFromUtf8(databaseName);
        this.blockCache = blockCache;
        this.logManager = logManager;
        this.logStage = logStage;
        this.replicationManager = replicationManager;
        this.asyncReplicationManager = asyncReplicationManager;
        this.logReplayer = logReplayer;
        this.executor = executor;
        this.stateListener = stateListener;
        this.deviceName = deviceName;
        this.replicaFactory = replicaFactory;
        this.checkpointer = checkpointer;

        logSizeThreshold = LOG_SIZE_THRESHOLD.get();
        checkpointingBackpressureLimit = CHECKPOINTING_BACKPRESSURE_LIMIT.get();
        inMemorySizeSamplingRate = IN_MEMORY_SIZE_SAMPLING_RATE.get();
        readOnlyInBadState = READ_ONLY_ACCESS_IN_BAD_STATE.get();
        minFreeDiskSpace = MIN_FREE_DISK_SPACE.get();
        barrierTimeoutMs = BARRIER_TIMEOUT.getInMs();

        String deviceKey = MetricKeys.forDevice(deviceName);
        lookupLatency = LOOKUP_LATENCY_METRIC.instanceFor(deviceKey);
        updateLatency = UPDATE_LATENCY_METRIC.instanceFor(deviceKey);
        String databaseKey = MetricKeys.forDatabase(databaseName, deviceName);
        commitCounter = TRANSACTION_COMMIT_METRIC.counter(databaseKey);
        readOnlyCounter = TRANSACTION_READ_ONLY_METRIC.counter(databaseKey);
        collisionCounter = TRANSACTION_COLLISIONS_METRIC.counter(databaseKey);
        iterationCounter = ITERATIONS_METRIC.counter(databaseKey);
        backpressureNormalCounter =
                CHECKPOINTING_BACKPRESSURE_NORMAL_METRIC.counter(databaseKey);
        backpressureLowPriorityCounter =
                CHECKPOINTING_BACKPRESSURE_LOW_PRIORITY_METRIC.counter(databaseKey);
        // The lock table reports collisions into this database's collision counter.
        lockTable = new LatchTable(databaseName, collisionCounter);
        this.checkpointInProgress = new AtomicBoolean();
        this.accessTracker = new AccessTracker(deviceName, databaseName);

        // The initialized flag is only changed through setInitialized; nothing in this class reads
        // it for decisions.
        this.initialized = false;

        checkpointCache = new com.peldavik.foundation.LruCache(CHECKPOINTS_LRU_CACHE_SIZE.get());
        customIndexes = new ArrayList<>();
        this.barrier = new MonitoredLock(databaseName + BARRIER_SUFFIX);
        this.retentionManager = new RetentionManager(databaseName);
        // The retention manager is registered with the block cache under the database name, so two
        // instances with the same name share that registration slot.
        blockCache.registerRetention(databaseName, retentionManager);

        ShardExecutor checkpointSnapshot;
        // Without a log manager there is no checkpoint sequence source and the sequenced log gets
        // null for it.
        if (logManager != null) {
            // This database's write queue in the log manager serves as the checkpoint snapshot
            // executor of the log state.
            checkpointSnapshot = logManager.getDatabaseWriteQueue(databaseName);
        } else {
            checkpointSnapshot = null;
        }

        // Up to 30% random jitter so that databases do not all checkpoint at the same time.
        autoCheckpointIntervalMs =
                (long) (AUTO_CHECKPOINT_DELAY.getInMs() * (1 + (0.3 * Math.random())));

        // Every instance starts in INSTANTIATED; initializeIfInstantiated and
        // startCheckpointIfInitialized act only from this state.
        setState(DatabaseState.INSTANTIATED);
        // Replication state, local device id and backlog exist only when a replication manager is
        // given; code paths that use them check replicationManager or replicationState for null
        // first.
        if (replicationManager != null) {
            replicationState =
                    new ReplicaSetState(deviceName, databaseName, barrier);
            // The local device id is derived from the device name through the factory; setDeviceId
            // rebuilds it when the name changes.
            localDeviceId = replicaFactory.createReplica(deviceName);
            replicaBacklog = new ReplicaBacklog(this, deviceName);
        } else {
            replicationState = null;
            replicaBacklog = null;
            localDeviceId = null;
        }

        ShardExecutor databaseIdSource;
        ShardExecutor epochSource;
        if (logStage != null) {
            // The log stage's sequence and callback executors for this database feed the log
            // state; both stay null without a log stage.
            databaseIdSource = logStage.sequence(databaseName);
            epochSource = logStage.callback(databaseName);
        } else {
            databaseIdSource = epochSource = null;
        }
        // The log state is created once and kept for the life of the instance; initialization,
        // resets and purges close, reset and reopen it rather than replacing it.
        log = new ReplicaLogState(
                databaseName,
                deviceName,
                databaseIdSource,
                checkpointSnapshot,
                epochSource,
                logStage,
                retentionManager);
    }

    /**
     * Despite its name this only replaces the retention policy; the replica set is left untouched.
     */
    @Override
    public void updateReplicaSet(RetentionPolicy retentionPolicy) {
        retentionManager.setPolicy(retentionPolicy);
    }

    @Override
    public LogIterator
    prepareReplicas(LogSequenceNumber switchLsn) {
        // The iterator starts at switchLsn and must be closed by the caller, as replicate does
        // with try-with-resources.
        return logManager.createLogSegmentIterator(databaseName, switchLsn);
    }

    @Override
    public void replicate(LogSequenceNumber firstLsnToApply, UpdateVisitor visitor)
            throws com.peldavik.foundation.ErrorResponseException {
        // The iterator is closed even when applying updates fails.
        try (LogIterator segmentReader = prepareReplicas(firstLsnToApply)) {
            segmentReader.applyUpdates(visitor);
        }
    }

    @Override
    public void registerDevice(LogEntryListener listener) {
        // Listeners are registered on the log state, which exists from construction on.
        getLog().register(listener);
    }

    /**
     * Errors from unregistering are swallowed, so unregistering a listener that is not registered
     * is a no-op for callers.
     */
    @Override
    public void unregisterDevice(LogEntryListener listener) {
        try {
            getLog().unregister(listener);
        } catch (com.peldavik.foundation.ErrorResponseException e) {
        }
    }

    /**
     * Custom indexes must be added before the indexes are built; after that they would miss index
     * ids and the initial load.
     */
    @Override
    public void addCustomIndex(IndexComponent index) {
        assert state == DatabaseState.INSTANTIATED : state;
        assert indexes == null;
        customIndexes.add(index);
    }

    /**
     * Order matters: index ids are registered before the indexes are published, the sequence lock
     * is opened before the log init task is queued, and custom indexes load last against the fully
     * built set.
     */
    private void initializeIndexes(IndexedDatabase indexes) throws ErrorResponseException {
        // Example: custom indexes with ids [5] and [6, 7] reserve 5, 6 and 7 before the indexes
        // are published and any data is loaded into them.
        for (IndexComponent customIndex : customIndexes) {
            int[] indexIds = customIndex.getIndexIds();
            for (int indexId : indexIds) {
                indexes.reserveIndex(indexId);
            }
        }
        this.indexes = indexes;
        // The sequence of the indexes' own lock table restarts before the log init task is queued.
        indexes.getLockTable().resetSequence();
        // LogInitTask runs on the log's execution queue, after any work already queued there, not
        // on the calling thread.
        log.execute(new LogInitTask(log));
        loadCustomIndexes(this.indexes);
    }

    /**
     * Wraps a load failure with the affected index ids while keeping the original error type, so
     * callers can still react to the type.
     */
    private void loadCustomIndexes(IndexedDatabase indexes) throws ErrorResponseException {
        for (IndexComponent customIndex : customIndexes) {
            try {
                customIndex.load(indexes);
            } catch (ErrorResponseException response) {
                throw new ErrorResponseException(
                        response.getErrorType(),
                        "Failed to load custom index for index IDs " +
                                Arrays.toString(customIndex.getIndexIds()) + ": " +
                                response.getErrorResponse().getErrorMessage());
            }
        }
    }

    public Collection<IndexComponent> getCustomIndexes() {
        // Returns the live list, so anything added through it also takes part in loading, replay
        // and closing.
        return customIndexes;
    }

    /**
     * Applies a batch immediately in memory and then waits for the log commit. Reads are rejected
     * because stored procedures need an isolated read-write transaction.
     */
    @SneakyThrows
    public void updateAtomic(BatchUpdate update, int epochNumber) {
        // An empty batch only bumps the read-only counter here; it is still logged and committed
        // below like any other batch.
        if (update.isEmpty()) {
            flushWriteQueue();
        }
        if (update.getReads() != null && !update.getReads().isEmpty()) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.IO_ERROR,
                    "Ignoring atomic write stored procedures for update " + update +
                    " on database " + databaseName + ". Please use an isolated read-write" +
                    " transaction to invoke stored procedures.");
        }
        // Completed by the CommitCallback once the log stage reports the commit. It is waited on
        // only after the shared barrier is released, so waiting for the commit does not hold back
        // checkpoints or replica set changes.
        RpcFuture future = RpcFuture.create();
        // Built with the checkpoint flag false; without replication the device id passed is -1.
        UpdateLogEntry entry =
                new UpdateLogEntry(
                        databaseName, getDeviceId(), update, false);
        // The shared barrier stamp keeps checkpoints and replica set changes out while the batch
        // is applied and handed to the log stage.
        long stamp = barrier.lockShared();
        // Holds a failure from the barrier section so the reset runs after unlockShared:
        // resetOnError moves the state to RESETTING through setState, which takes the barrier
        // exclusively.
        ErrorResponse errorResponse = null;
        try {
            // Epoch and state are checked under the barrier so a primary change cannot slip in
            // between the check and the in-memory apply.
            checkCommit(epochNumber, stamp);
            try {
                // beginWrite is paired with endWrite either in the catch below or in the final
                // finally, so every path ends the write once.
                accessTracker.beginWrite();
                applyBatch(update, stamp);
                CommitCallback callback =
                        new CommitCallback(
                        deviceName, this, entry, future);
                // Once appended, the commit outcome reaches future through ackSuccess or ackError
                // of the callback.
                submitCommit(callback);
            } catch (ErrorResponseException e) {
                accessTracker.endWrite();
                errorResponse = e.getErrorResponse();
            }
        } finally {
            barrier.unlockShared(stamp);
        }
        // The memory state may already contain part of the batch, so a failure here resets the
        // database from ACTIVE rather than just failing the call.
        if (errorResponse != null) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Transaction aborted on database %s in atomic section, resetting database: %s",
                    deviceName, getName(), TextFormat.printToString(errorResponse));
            resetOnError(DatabaseState.ACTIVE, errorResponse);
            throw new com.peldavik.foundation.ErrorResponseException(errorResponse);
        }
        try {
            // Blocks the caller until the commit callback completes the future.
            future.get();
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            // toCommitError may translate the commit error; if it returns the same object the
            // original exception is rethrown unchanged.
            ErrorResponse commitError = ErrorClassifier.toCommitError(e.getErrorResponse());
            if (commitError != e.getErrorResponse()) {
                throw new com.peldavik.foundation.ErrorResponseException(commitError);
            }
            throw e;
        } catch (Throwable t) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR, t);
        } finally {
            // On the success path this is the single endWrite that pairs the earlier beginWrite.
            accessTracker.endWrite();
        }
    }

    /**
     * The timer started here measures update latency from callback creation until the callback
     * stops it.
     */
    public CommitCallback createCommitCallback(LogEntry logEntry, Callback callback) {
        CommitCallback result = new CommitCallback(deviceName, this, logEntry, callback);
        // The timer comes from the update latency instance, the same one getWriteSequencer
        // returns.
        result.setAckHandler(updateLatency.start());
        return result;
    }

    @Override
    public ErrorClassifier connect(IsolationLevel isolation,
                                         Callback transactionCallback) {
        ErrorClassifier transaction = ErrorClassifier.create(this, isolation, transactionCallback);
        // The counter holds the transaction's hash code, not a count; prepareRead uses it modulo
        // the sampling rate as a pseudo-random sample.
        this.transactionCounter = transaction.hashCode();
        return transaction;
    }

    /**
     * Prepares a transaction and returns the epoch it runs in, or -1 without replication.
     * alreadyInitialized means the caller checked state before, so only the read-only check runs
     * and backpressure is skipped.
     */
    @SneakyThrows
    public int prepareRead(boolean alreadyInitialized, boolean checkPrimary,
                            boolean checkBackpressure) {

        // Example: alreadyInitialized true with checkPrimary false only checks the state (ACTIVE,
        // or BAD_STATE when allowed); alreadyInitialized false calls initialize, which also
        // demands primary status with replication.
        if (alreadyInitialized) {
            setReadOnly(checkPrimary);
        } else {
            initialize();
        }
        // Returning here skips every backpressure check below, so databases without replication
        // are never throttled by checkpoints.
        if (replicationState == null) {
            return -1;
        }

        // This epoch is returned to the caller, which later hands it to checkCommit for
        // comparison.
        int epoch = replicationState.getEpoch();
        // An epoch of -1 on a managed database means the primary lease was just lost; RETRY lets
        // the client find the new primary.
        if (epoch == -1 && replicationManager != null && replicationManager.isManaged(databaseName)) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.RETRY, "Database "
                    + databaseName + " just lost primary");
        }
        // Once a sample found the memory size too large, every new transaction is refused until
        // endCheckpoint clears the flag.
        if (!alreadyInitialized && inMemorySizeExceeded) {
            backpressureNormalCounter.increment();
            throw THRESHOLD_EXCEEDED_ERROR;
        }
        // Low-priority callers are refused during any checkpoint, independent of memory size.
        if (checkBackpressure && !alreadyInitialized && checkpointInProgress.get()) {
            backpressureLowPriorityCounter.increment();
            throw THRESHOLD_EXCEEDED_ERROR;
        }
        // The in-memory size is only sampled for every n-th transaction.
        if (checkpointingBackpressureLimit > 0 &&
                transactionCounter % inMemorySizeSamplingRate == 0 &&
                checkpointInProgress.get() &&
                indexes.getSize() > checkpointingBackpressureLimit) {
            // The outer test runs without the lock; repeating it inside the monitor stops a result
            // computed before endCheckpoint from being stored after endCheckpoint cleared the
            // flag. Example: with rate 100 a stored hash of 300 or -200 is sampled, since both
            // give 0 modulo 100, while 301 is not.
            synchronized (checkpointInProgress) {
                inMemorySizeExceeded =
                        checkpointInProgress.get() &&
                                indexes.getSize() > checkpointingBackpressureLimit;
            }
        }
        return epoch;
    }

    /**
     * Must run while holding the shared barrier given by stamp. RESETTING yields RETRY, other
     * non-ACTIVE states go through ensureState, and an invalid stamp is reported as fatal.
     */
    public void checkCommit(int epochNumber, long stamp)
            throws com.peldavik.foundation.ErrorResponseException {
        // Indexes must exist, so checkCommit is only valid after initialization loaded or created
        // them.
        assert indexes != null : this;
        // RESETTING is tested before ensureState, which would otherwise answer
        // RETRY_OTHER_IMMEDIATELY instead of RETRY.
        if (state == DatabaseState.RESETTING) {
            throw new com.peldavik.foundation.ErrorResponseException(com.peldavik.proto.RPC.ErrorType.RETRY, "Database "
                    + databaseName + " is currently resetting.");
        }
        ensureState(DatabaseState.ACTIVE);
        if (!barrier.isStampValid(stamp)) {
            internalError(ErrorResponses.internalError(
                    "Invalid barrier stamp " + stamp + " detected: " + barrier));
        }


        // A transaction begun under an earlier primary epoch must not commit in a later one, even
        // on the same device.
        int currentEpochNumber = getEpochNumber();
        // Example: a transaction that received epoch 4 from prepareRead fails with RETRY if the
        // replica is now in epoch 5. Without replication both sides are -1 and always match.
        if (currentEpochNumber != epochNumber) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.RETRY,
                    "Aborting transaction that was started during primary epoch %d " +
                            " and tried to commit in epoch %d",
                    epochNumber, currentEpochNumber);
        }
    }

    /**
     * A backup accepts remote writes only when ACTIVE or NOT_EXISTING and only if it does not
     * consider itself primary.
     */
    public void checkBackupWritable() throws ErrorResponseException {
        DatabaseState state = getState();
        if (state != DatabaseState.ACTIVE && state != DatabaseState.NOT_EXISTING) {
            throw new ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.INVALID_STATE,
                    "(d:%s) Backup replica cannot process incoming backup write for %s " +
                            "because local database is in state: %s",
                    deviceName, databaseName, state);
        }
        ReplicaRole replicaRole = getReplicationState().getState().getRole();
        if (replicaRole == ReplicaRole.PRIMARY ||
                replicaRole == ReplicaRole.PRIMARY_RESETTING) {
            // The log line reads the local lsn through getLogChecked, which throws if the log is
            // already closed.
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Discarding remote update for %s in state %s (%s), local LSN = %s",
                    deviceName, databaseName, replicaRole,
                    getReplicationState().getState(), getLogChecked().getLsn());
            throw new ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.INVALID_STATE,
                    "(d:%s) refusing remote update set in state %s",
                    deviceName, replicaRole);
        }
    }

    /**
     * The stamp is not checked here; callers are expected to pass one already validated by
     * checkCommit.
     */
    public void applyBatch(BatchUpdate update, long stamp) throws com.peldavik.foundation.ErrorResponseException {
        assert indexes != null : "Database " + databaseName +
                " not yet initialized when applying " + update;
        // A null lsn is passed, so custom indexes see live writes without an lsn; replay passes
        // each entry's lsn instead.
        applyUpdates(null, update);
    }

    /**
     * Sends the entry to the replica set held locally, which excludes this device. A managed
     * database must already have one.
     */
    public void submitCommit(CommitCallback callback) {
        assert replicationManager == null || !replicationManager.isManaged(databaseName) || replicaSet != null :
                "No replica set for " + deviceName;
        // Without replication the replicaSet field stays null, since each assignment to it sits
        // behind a replication manager check, so the entry is appended without backups.
        logStage.append(log, callback.logEntry, replicaSet,
                callback);
        commitCounter.increment();
    }

    public void scheduleUpdate(Collection async) {
        // DatabaseUpdateTask runs on the log's queue, ordered after any work already queued there.
        log.execute(new DatabaseUpdateTask(this, log, async));
    }

    /**
     * Stores the replica set without the local device, because that set is used as the target list
     * for replicating log entries.
     */
    void updateReplicaSetAssignment(ReplicaSet replicaSet) {
        // Example: set {A, B, C} seen on local device A is stored as {B, C}.
        this.replicaSet = replicaSet.without(localDeviceId);
    }

    /**
     * Records a version record directly in the indexes, bypassing the log, after checking primary
     * status and the barrier stamp.
     */
    @Override
    public void setVersion(IndexRecord2 versionRecord, long stamp) {
        assert indexes != null : "Database " + databaseName +
                " not yet initialized when applying: " + versionRecord;
        // initialize requires ACTIVE and, with replication, primary status before the stamp is
        // checked.
        initialize();
        if (!barrier.isStampValid(stamp)) {
            internalError(ErrorResponses.internalError("Invalid barrier stamp " + stamp
                    + " detected while applying " + versionRecord + ": " + barrier));
        }
        // Goes straight to the indexes: no log entry is written and no custom index sees this
        // record.
        indexes.applyEntry(versionRecord);
    }

    @Override
    public boolean validateRequest(int requestId, LogSequenceNumber lsn, byte[] message) {
        // The lease check is on, so primary status is verified before the key lookup.
        setReadOnly(true);
        return queryWithMessageInternal(requestId, lsn, message);
    }

    @Override
    public byte[] encodeRequest(int requestId, LogSequenceNumber lsn, byte[] message) {
        // The lease check is on; the value comes from queryBytes on the live or checkpointed
        // indexes.
        return invokeBytes(requestId, lsn, message, true);
    }

    @Override
    public Message invoke(int requestId, LogSequenceNumber lsn, byte[] requestBytes, Message responsePb) {
        return invokeMessage(requestId, lsn, requestBytes, true, responsePb);
    }

    @Override
    public Message invokeAsync(int requestId, LogSequenceNumber lsn, byte[] requestBytes, Message responsePb) {
        // Passes false, so only the database state is checked and, unlike invoke, no primary check
        // runs.
        return invokeMessage(requestId, lsn, requestBytes, false, responsePb);
    }

    private byte[] invokeBytes(int requestId, LogSequenceNumber lsn, byte[] message, boolean updates) {
        // The updates flag is used as the lease check argument of setReadOnly.
        setReadOnly(updates);
        return queryBytes(requestId, lsn, message);
    }

    private Message invokeMessage(int requestId, LogSequenceNumber lsn, byte[] requestBytes, boolean updates, Message responsePb) {
        setReadOnly(updates);
        return invokeWithMessage(requestId, lsn, requestBytes, responsePb);
    }

    /**
     * A null lsn reads the live indexes; any other lsn reads the checkpoint taken at that lsn.
     */
    @SneakyThrows
    public boolean queryWithMessageInternal(int requestId, LogSequenceNumber lsn,
                                             byte[] message) {
        // The timer also covers loading a checkpoint, since getCheckpointAt runs inside it.
        MetricTimer timer = lookupLatency.start();
        try {
            return getCheckpointAt(lsn).containsKey(requestId, message);
        } finally {
            timer.stop();
        }
    }

    @SneakyThrows
    public byte[] queryBytes(int requestId, LogSequenceNumber lsn,
                                             byte[] message) {
        MetricTimer timer = lookupLatency.start();
        try {
            return getCheckpointAt(lsn).get(requestId, message);
        } finally {
            timer.stop();
        }
    }

    @SneakyThrows
    public Message invokeWithMessage(int requestId, LogSequenceNumber lsn, byte[] requestBytes,
                                          Message responsePb) {
        MetricTimer timer = lookupLatency.start();
        try {
            // ErrorResponseExceptions keep their type; any other exception is wrapped in a new
            // ErrorResponseException.
            return getCheckpointAt(lsn).getValueAs(requestId, requestBytes, responsePb);
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            throw e;
        } catch (Exception ex) {
            throw new com.peldavik.foundation.ErrorResponseException(ex);
        } finally {
            timer.stop();
        }
    }

    @Override
    public DirectoryTreeIterator queryWithFlags(int indexId, LogSequenceNumber lsn, byte[] startRange,
                                   boolean startInclusive, byte[] endRange, boolean endInclusive,
                                   boolean reverse) {
        // Forwards with no query callback and no cursor options.
        return queryWithFlagsAndCallback(indexId, lsn, startRange, startInclusive, endRange, endInclusive,
                reverse, null, null);
    }

    @Override
    public DirectoryTreeIterator queryWithFlagsAndCallback(int indexId, LogSequenceNumber lsn, byte[] startRange,
                                   boolean startInclusive, byte[] endRange, boolean endInclusive,
                                   boolean reverse, Message queryCallback,
                                   CursorOptions opts) {
        // Primary status is checked before scanning.
        setReadOnly(true);
        return queryWithFlagsInternal(indexId, lsn, startRange, startInclusive, endRange,
                endInclusive, reverse, queryCallback, opts);
    }

    /**
     * Plain scan without callback or cursor options. Error types from the store pass through;
     * other exceptions are wrapped.
     */
    @SneakyThrows
    public DirectoryTreeIterator queryWithFlagsInternal(int indexId,
                                                    LogSequenceNumber lsn,
                                                    byte[] startRange,
                                                    boolean startInclusive,
                                                    byte[] endRange,
                                                    boolean endInclusive,
                                                    boolean reverse) {
        MetricTimer timer = lookupLatency.start();
        try {
            DirectoryTreeIterator result =
                    getCheckpointAt(lsn).queryWithFlags(indexId, startRange, startInclusive,
                            endRange, endInclusive, reverse);
            // The iteration counter only advances when the iterator was created without error.
            iterationCounter.increment();
            return result;
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            throw e;
        } catch (Exception ex) {
            throw new com.peldavik.foundation.ErrorResponseException(ex);
        } finally {
            timer.stop();
        }
    }

    /**
     * Same as the plain overload, but forwards a query callback and cursor options to the scan.
     */
    @SneakyThrows
    public DirectoryTreeIterator queryWithFlagsInternal(int indexId,
                                                    LogSequenceNumber lsn,
                                                    byte[] startRange,
                                                    boolean startInclusive,
                                                    byte[] endRange,
                                                    boolean endInclusive,
                                                    boolean reverse,
                                                    Message queryCallback,
                                                    CursorOptions opts) {
        MetricTimer timer = lookupLatency.start();
        try {
            DirectoryTreeIterator result =
                    getCheckpointAt(lsn).queryWithFlagsAndCallback(indexId, startRange, startInclusive,
                            endRange, endInclusive, reverse, queryCallback, opts);
            iterationCounter.increment();
            return result;
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            throw e;
        } catch (Exception ex) {
            throw new com.peldavik.foundation.ErrorResponseException(ex);
        } finally {
            timer.stop();
        }
    }

    @Override
    public DirectoryTreeIterator query(int indexId, LogSequenceNumber lsn, byte[] cursor, byte[] endRange,
                                   boolean reverse) {
        // Forwards with no callback and no cursor options.
        return queryWithCallback(indexId, lsn, cursor, endRange, reverse, null, null);
    }

    @Override
    public DirectoryTreeIterator queryWithCallback(int indexId,
                                      LogSequenceNumber lsn,
                                      byte[] cursor,
                                      byte[] endRange,
                                      boolean reverse,
                                      Message queryCallback,
                                      CursorOptions opts) {
        setReadOnly(true);
        // Primary status is checked; the callback is forwarded to queryWithMessageRange, which
        // always scans without cursor options, so opts is not passed on.
        return queryWithMessageRange(indexId, lsn, cursor, endRange, reverse, queryCallback);
    }

    @Override
    public DirectoryTreeIterator queryWithMessage(int indexId,
                                      LogSequenceNumber lsn,
                                      byte[] cursor,
                                      byte[] endRange,
                                      boolean reverse,
                                      Message queryCallback) {
        // Same bounds as queryWithCallback but without the primary check.
        setReadOnly(false);
        return queryWithMessageRange(indexId, lsn, cursor, endRange, reverse, queryCallback);
    }

    /**
     * Converts the range of keys that begin with cursor, and an optional start key passed as
     * prefix, into scan bounds. With a start key, a forward scan runs from it, inclusive, to the
     * end of the range, a reverse scan from it, inclusive, down to the start of the range. The
     * start key must begin with cursor unless cursor is empty.
     */
    public DirectoryTreeIterator queryRange(int indexId,
                                        LogSequenceNumber lsn,
                                        byte[] cursor,
                                        byte[] prefix,
                                        boolean reverse) {
        // prefixRange yields the bounds of all keys that begin with cursor under this index's
        // block format; range[0] is used inclusively and range[1] as an exclusive end below.
        byte[][] range = indexes.getBlockFormat(indexId).prefixRange(cursor);

        if (prefix != null && prefix.length != 0) {
            // Example: cursor "ab" and start key "abc" pass, since "ab" is found at offset 0;
            // start key "xab" fails with IllegalArgumentException because the match is at offset
            // 1.
            Preconditions.checkArgument(
                    cursor == null || cursor.length == 0 || Bytes.indexOf(prefix, cursor) == 0,
                    "cursor does not start with the given prefix");
            // Example with cursor "ab" and start key "abc": reverse scans from range[0] inclusive
            // up to "abc" inclusive, walking downward; forward scans from "abc" inclusive up to
            // range[1] exclusive.
            if (reverse) {
                return queryWithFlagsInternal(indexId, lsn, range[0],
                        true, prefix, true, true);
            } else {
                return queryWithFlagsInternal(indexId, lsn, prefix, true,
                        range[1], false, false);
            }
        } else {
            // Without a start key the whole cursor range is scanned, in the requested direction.
            return queryWithFlagsInternal(indexId, lsn, range[0],
                    true, range[1], false, reverse);
        }
    }

    /**
     * Same bound logic as queryRange, with a query callback and no cursor options.
     */
    public DirectoryTreeIterator queryWithMessageRange(int indexId,
                                            LogSequenceNumber lsn,
                                            byte[] cursor,
                                            byte[] prefix,
                                            boolean reverse,
                                            Message queryCallback) {
        byte[][] range = indexes.getBlockFormat(indexId).prefixRange(cursor);

        if (prefix != null && prefix.length != 0) {
            Preconditions.checkArgument(
                    cursor == null || cursor.length == 0 || Bytes.indexOf(prefix, cursor) == 0,
                    "cursor does not start with the given prefix");
            if (reverse) {
                return queryWithFlagsInternal(indexId, lsn, range[0], true, prefix,
                        true, true, queryCallback, null);
            } else {
                return queryWithFlagsInternal(indexId, lsn, prefix, true, range[1],
                        false, false, queryCallback, null);
            }
        } else {
            return queryWithFlagsInternal(indexId, lsn, range[0], true, range[1],
                    false, reverse, queryCallback, null);
        }
    }

    @Override
    public String getName() {
        return databaseName;
    }

    @Override
    public ByteString getNameBytes() {
        return nameBytes;
    }

    /**
     * The size is the current log file plus all stored checkpoints of this database.
     */
    @Override
    public long getSizeBytes() throws com.peldavik.foundation.ErrorResponseException {
        return getTransactionLogSize() + blockCache.getCheckpointSize(databaseName);
    }

    @Override
    public boolean hasReplica(String deviceName) {
        // Checks the replication manager's current set rather than the persisted set in the
        // indexes, so a member added but not yet committed is not counted.
        return replicationManager.getReplicaSet(databaseName).contains(replicaFactory.createReplica(deviceName));
    }

    @Override
    @SneakyThrows
    public void addReplica(String deviceName, boolean isDerived) {
        // -1 skips the version check and makes an existing member count as success.
        addReplicaVersion(deviceName, isDerived, -1L);
    }

    @Override
    public void addReplicaVersion(String deviceName, boolean isDerived, long expectedVersion)
            throws ErrorResponseException {
        // The callback outcome is turned back into a normal return or an exception by future.get.
        RpcFuture future = RpcFuture.create();
        addReplicaVersionAsync(deviceName, isDerived, expectedVersion, future);
        future.get();
    }

    /**
     * Non-derived adds first acquire primary status through deleteReplica with an
     * AddReplicaRequest as continuation; derived adds require ACTIVE and go straight to the
     * internal add.
     */
    @Override
    public void addReplicaVersionAsync(String deviceName,
                                       boolean isDerived,
                                       long expectedVersion,
                                       Callback callback) {
        assert replicaFactory != null;
        try {
            if (replicationManager == null) {
                throw new com.peldavik.foundation.ErrorResponseException(
                        com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "database system does not support replication");
            }
            if (isDerived) {
                ensureState(DatabaseState.ACTIVE);
            } else {
                // Non-derived adds need an ACTIVE primary, because initialize also calls
                // ensurePrimary when replication is present.
                initialize();
            }
            if (isDerived) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Forced addReplica %s (expected version: %d) to replica set of %s (%s)",
                        this.deviceName, deviceName, expectedVersion, databaseName, indexes.getReplicaSet());
                addReplicaInternal(deviceName, expectedVersion, true, callback);
            } else {
                // deleteReplica receives the AddReplicaRequest as its callback and passes it to
                // becomePrimary on the replication manager.
                deleteReplica(deviceName, new AddReplicaRequest(this, deviceName,
                        expectedVersion, callback));
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }

    /**
     * Adds a device under the exclusive barrier so no commit or checkpoint runs while the replica
     * set version moves by one. An expectedVersion of -1 skips the version check and makes an
     * existing member count as success.
     */
    void addReplicaInternal(String deviceName,
                                    long expectedVersion,
                                    boolean isDerived,
                                    Callback callback) {
        try {
            if (isDerived) {
                ensureState(DatabaseState.ACTIVE);
            } else {
                initialize();
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }
        // The Lease is closed when this block ends, on every return path; if the exclusive stamp
        // cannot be obtained within the timeout the exception ends in the catch below.
        try (Lease database =
                     new Lease(barrier, exclusiveBarrier(EXCLUSIVE_BARRIER_TIMEOUT.getInMs()))) {

            // lease is the set the replication manager uses now, persistent the set stored in the
            // indexes and written into checkpoints.
            ReplicaSet lease = replicationManager.getReplicaSet(databaseName);
            ReplicaSet persistent = indexes.getReplicaSet();

            if (lease == null) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "no active replica set, database in state %s",
                        getState()));
                return;
            }

            // Example: expectedVersion 7 against a persisted version 8 fails with
            // CONCURRENT_MODIFICATION. Any negative value skips this check, but only exactly -1
            // turns an existing member into success below.
            if (expectedVersion > -1 && persistent.getVersion() != expectedVersion) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "current replica set %s does not have the expected version %d",
                        persistent, expectedVersion));
                return;
            }

            DeviceId deviceId = replicaFactory.createReplica(deviceName);
            if (persistent.contains(deviceId)) {
                // An unversioned add of an existing member succeeds without logging anything, so
                // repeating such a call changes nothing.
                if (expectedVersion == -1) {
                    callback.onSuccess(null);
                } else {
                    callback.onFailure(ErrorResponses.getErrorResponse(
                            com.peldavik.proto.RPC.ErrorType.INVALID_ARGUMENTS,
                            "current replica set %s already contains replica %s",
                            persistent, deviceName));
                }
                return;
            }
            assert !deviceName.equals(this.deviceName);

            // The lease set and the persisted set differ while a previous change is still in
            // flight; only one change at a time is allowed.
            if (!lease.equals(persistent)) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "replica set change in progress (lease: %s, persistent: %s)",
                        lease, persistent));
                return;
            }
            assert persistent.getVersion() == lease.getVersion();
            // Example: persisted version 7 becomes version 8 with the new device added.
            long newVersion = persistent.getVersion() + 1;
            ReplicaSet newReplicaSet = persistent.withAdded(deviceId, newVersion);
            // The new set is stored in the indexes before the log entry is appended, so a
            // checkpoint taken later includes it.
            indexes.setReplicaSet(newReplicaSet);

            // The send task is the logged entry itself; it carries the new set, the added device
            // and the previous lease set.
            ReplicaSetSendTask sendTask = new ReplicaSetSendTask(this, databaseName,
                    getDeviceId(), newReplicaSet,
                    deviceName, isDerived, deviceId,
                    lease);

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Starting to add device %s as a replica of database %s at %s. New replica set version will be %d. Force: %s.",
                    this.deviceName, deviceId, databaseName, getLsn(), newVersion, isDerived);

            // Derived changes are appended without backup replicas; normal changes go to the
            // current backup set.
            logStage.append(log, sendTask,
                    isDerived ? null : replicaSet,
                    new AddReplicaCallback(this,
                            deviceId, newVersion,
                            callback,
                            newReplicaSet, sendTask,
                            isDerived));
        } catch (ErrorResponseException e) {
            // Failures to obtain the exclusive barrier also end here and reach the callback as an
            // error response.
            callback.onFailure(e.getErrorResponse());
        }
    }

    @Override
    @SneakyThrows
    public void removeReplica(String deviceName, boolean isDerived) {
        removeReplicaVersion(deviceName, isDerived, -1L);
    }

    @Override
    public void removeReplicaVersion(String deviceName, boolean isDerived, long expectedVersion)
            throws ErrorResponseException {
        RpcFuture future = RpcFuture.create();
        removeReplicaVersionAsync(deviceName, isDerived, expectedVersion, future);
        future.get();
    }

    @Override
    public void removeReplicaVersionAsync(String deviceName,
                                          boolean isDerived,
                                          long expectedVersion,
                                          Callback callback) {
        assert replicaFactory != null;
        try {
            if (replicationManager == null) {
                throw new com.peldavik.foundation.ErrorResponseException(
                        com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "database system does not support replication");
            }
            if (isDerived) {
                ensureState(DatabaseState.ACTIVE);
            } else {
                initialize();
            }
            if (isDerived) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Forced removeReplica %s (expected version: %d) to replica set of %s (%s)",
                        this.deviceName, deviceName, expectedVersion, databaseName, indexes.getReplicaSet());
                removeReplicaInternal(deviceName, expectedVersion, true, callback);
            } else {
                // Non-derived removals go through transferPrimary to the named device first, with
                // RemoveReplicaRequest as the continuation.
                deleteReplicaAsync(deviceName, new RemoveReplicaRequest(this, deviceName,
                        expectedVersion, callback));
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }

    /**
     * Mirror of addReplicaInternal for removal; the last remaining replica can never be removed,
     * and removing the local primary moves this database to NOT_EXISTING first.
     */
    void removeReplicaInternal(String deviceName,
                                       long expectedVersion,
                                       boolean isDerived,
                                       Callback callback) {
        try {
            if (isDerived) {
                ensureState(DatabaseState.ACTIVE);
            } else {
                initialize();
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }
        try (Lease database =
                     new Lease(barrier, exclusiveBarrier(EXCLUSIVE_BARRIER_TIMEOUT.getInMs()))) {
            DeviceId deviceId = replicaFactory.createReplica(deviceName);

            ReplicaSet lease = replicationManager.getReplicaSet(databaseName);
            ReplicaSet persistent = indexes.getReplicaSet();

            if (lease == null) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "no active replica set, database is in state %s",
                        getState()));
                return;
            }

            if (expectedVersion > -1 && persistent.getVersion() != expectedVersion) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "current replica set %s does not have the expected version %d",
                        persistent, expectedVersion));
                return;
            }

            // Removing a non-member succeeds for unversioned calls and fails with
            // INVALID_ARGUMENTS otherwise.
            if (!persistent.contains(deviceId)) {
                if (expectedVersion == -1) {
                    callback.onSuccess(null);
                    return;
                }
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.INVALID_ARGUMENTS,
                        "current currentPersistentReplicaSet set %s does not contain replica %s",
                        lease, deviceName));
                return;
            }

            // Example: a persisted set {A} cannot lose A, whatever version was expected.
            if (persistent.size() == 1) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.INVALID_ARGUMENTS,
                        "cannot remove last remaining replica from %s", lease));
                return;
            }

            if (!lease.equals(persistent)) {
                callback.onFailure(ErrorResponses.getErrorResponse(
                        com.peldavik.proto.RPC.ErrorType.CONCURRENT_MODIFICATION,
                        "replica set change in progress (lease: %s, persistent: %s)",
                        lease, persistent));
                return;
            }

            assert persistent.getVersion() == lease.getVersion();
            long newVersion = persistent.getVersion() + 1;
            // True when the device to remove is this device, compared by device name.
            boolean removeCurrentPrimary = deviceName.equals(this.deviceName);

            // Example: {A, B, C} at version 7 without C gives {A, B} at version 8.
            ReplicaSet newReplicaSet = persistent.withRemoved(deviceId, newVersion);

            if (removeCurrentPrimary) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Starting to remove current primary replica device %s from database %s at %s. New replica set version will be %d. Force: %s.",
                        this.deviceName, deviceName, databaseName, getLsn(), newVersion, isDerived);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Starting to remove replica on device %s from database %s at %s. New replica set version will be %d. Force: %s.",
                        this.deviceName, deviceName, databaseName, getLsn(), newVersion, isDerived);
            }

            // The local primary stops being ACTIVE before the removal is logged, so it takes no
            // new writes meanwhile.
            if (removeCurrentPrimary) {
                // Forced because this thread already holds the exclusive barrier taken for this
                // block.
                setStateForced(DatabaseState.NOT_EXISTING);
            }

            indexes.setReplicaSet(newReplicaSet);
            // Derived removals record NO_DEVICE_ID as the origin instead of the local id.
            ReplicaRemoveLogEntry removeTask = new ReplicaRemoveLogEntry(
                    databaseName,
                    isDerived ? LogEntry.NO_DEVICE_ID : getDeviceId(),
                    newReplicaSet,
                    deviceName);
            // Unlike the add path, the replication manager gets the new set before the log entry
            // commits.
            replicationManager.setReplicaSet(databaseName, newReplicaSet);
            // As with adds, derived removals are appended without backups and normal ones go to
            // the current backup list.
            logStage.append(log, removeTask,
                    isDerived ? null : replicaSet,
                    new RemoveReplicaCallback(this, removeCurrentPrimary, newReplicaSet, removeTask,
                            deviceName, newVersion, isDerived, callback));
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        }
    }

    @Override
    @SneakyThrows
    public ReplicaSet getReplicaSet(boolean refresh) {
        // ACTIVE is checked first, so a missing database answers UNKNOWN_RPC_TARGET before the
        // replication check.
        ensureState(DatabaseState.ACTIVE);
        if (replicationManager == null) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR,
                    "database system does not support replication");
        }
        if (refresh) {
            // A refresh also verifies primary status before the set is read.
            replicationManager.ensurePrimary(databaseName, replicationState);
        }
        return replicationManager.getReplicaSet(databaseName);
    }

    /**
     * Returns null while no indexes exist, which is only legal before initialization or when the
     * database does not exist here.
     */
    public ReplicaSet currentReplicaSet() {
        if (indexes == null) {
            assert state == DatabaseState.INITIALIZING ||
                    state == DatabaseState.INSTANTIATED ||
                    state == DatabaseState.NOT_EXISTING
                    : this;
            return null;
        }
        return indexes.getReplicaSet();
    }

    /**
     * Only for non-replicated use. First adds the device if missing, then logs a remove for every
     * other replica, raising the version by one per step; each step waits for its commit.
     */
    public void ensureReplicaOnDevice(long deviceId) throws com.peldavik.foundation.ErrorResponseException {
        assert replicationManager == null;
        // The numeric device id becomes its decimal name for the factory, for example 42 becomes
        // "42".
        DeviceId deviceID = replicaFactory.createReplica(Long.toString(deviceId));
        ReplicaSet replicaSet = currentReplicaSet();
        // Example: set {1, 2} at version 5 and device 3 first become {1, 2, 3} at version 6; the
        // two removals below then leave {3} at version 8.
        if (!replicaSet.containsDevice(deviceId)) {
            long newVersion = replicaSet.getVersion() + 1;
            ReplicaSet newReplicaSet = replicaSet.withAdded(deviceID, newVersion);
            ReplicaAddLogEntry addLogEntry =
                    new ReplicaAddLogEntry(databaseName, getDeviceId(), newReplicaSet,
                            Long.toString(deviceId));
            SyncFuture addFuture = SyncFuture.create();
            // Appended with no backups; the retrying commit callback completes addFuture once the
            // entry commits.
            logStage.append(log, addLogEntry, null,
                    new RetryingCommitCallback(Long.toString(deviceId), this,
                            addLogEntry, addFuture));
            try {
                addFuture.get();
                // The local view advances only after the commit, so the next version number is
                // computed from the committed set.
                replicaSet = newReplicaSet;
            } catch (Exception e) {
                throw new com.peldavik.foundation.ErrorResponseException(e);
            }
        }
        // The member list is taken when the loop starts; reassigning replicaSet inside changes the
        // version numbering but not which members are visited.
        for (DeviceId replica : (List<DeviceId>) replicaSet.getReplicas()) {
            if (replica.getDeviceId() == deviceId) {
                continue;
            }
            long newVersion = replicaSet.getVersion() + 1;
            ReplicaSet newReplicaSet = replicaSet.withRemoved(replica, newVersion);
            // The remove entry carries a one-member set holding only the removed replica at the
            // new version, while newReplicaSet tracks the full remaining set for the next step.
            ReplicaRemoveLogEntry removeLogEntry =
                    new ReplicaRemoveLogEntry(databaseName, getDeviceId(),
                            new ReplicaSet(Collections.singletonList(replica), newVersion),
                            replica.toString());
            SyncFuture removeFuture = SyncFuture.create();
            logStage.append(log, removeLogEntry, null,
                    new RetryingCommitCallback(Long.toString(deviceId), this,
                            removeLogEntry, removeFuture));
            try {
                removeFuture.get();
                replicaSet = newReplicaSet;
            } catch (Exception e) {
                throw new com.peldavik.foundation.ErrorResponseException(e);
            }
        }
    }

    /**
     * Tries to take the shared barrier within the configured timeout and returns the stamp.
     */
    public long acquireSharedAccess() {
        // Waits up to the configured timeout, 5 seconds by default; the stamp must later be handed
        // to releaseSharedAccess.
        return barrier.tryLockShared(barrierTimeoutMs);
    }

    final long exclusiveBarrier(long timeoutMs) throws com.peldavik.foundation.ErrorResponseException {
        return barrier.tryLockExclusive(timeoutMs);
    }

    /**
     * An invalid stamp is reported as fatal, and release is still attempted.
     */
    public void releaseSharedAccess(long stamp) {
        if (!barrier.isStampValid(stamp)) {
            internalError(ErrorResponses.internalError("Invalid barrier stamp " + stamp +
                    " to release shared access for detected: " + barrier));
        }
        try {
            barrier.unlockShared(stamp);
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            internalError(e.getErrorResponse());
        }
    }

    public void releaseExclusiveAccess(long stamp) {
        // Same handling as releaseSharedAccess; checkpoint calls this from its finally block.
        if (!barrier.isStampValid(stamp)) {
            internalError(ErrorResponses.internalError("Invalid barrier stamp " + stamp +
                    " to release exclusive access for detected: " + barrier));
        }
        try {
            barrier.unlockExclusive(stamp);
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            internalError(e.getErrorResponse());
        }
    }

    @Override
    public boolean isSupported(int indexId) throws com.peldavik.foundation.ErrorResponseException {
        // RESETTING is accepted here but not by flush; states missing from this list, such as
        // BAD_STATE or DELETED, fail through ensureState.
        ensureState(DatabaseState.ACTIVE, DatabaseState.INITIALIZING,
                DatabaseState.INSTANTIATED,
                DatabaseState.NOT_EXISTING, DatabaseState.RESETTING);
        if (replicationManager != null) {
            // With replication the answer comes from waitForPrimary for this index; without it
            // every index counts as supported.
            return replicationManager.waitForPrimary(databaseName, indexId);
        }
        return true;
    }

    @Override
    public void flush() throws com.peldavik.foundation.ErrorResponseException {
        ensureState(DatabaseState.ACTIVE, DatabaseState.INITIALIZING,
                DatabaseState.INSTANTIATED, DatabaseState.NOT_EXISTING);
        if (replicationManager != null) {
            // Without replication flush only checks the state.
            replicationManager.syncLease(databaseName, replicationState);
        }
    }

    @Override
    public void deleteReplica(String deviceName, Callback callback) {
        try {
            initialize();
            if (replicationManager != null) {
                // Asks the replication manager to make this replica primary; the callback receives
                // the outcome from there.
                replicationManager.becomePrimary(this, callback);
            }
        } catch (com.peldavik.foundation.ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        }
    }

    @Override
    public void deleteReplicaAsync(String deviceName, Callback callback) {
        try {
            initialize();
            if (replicationManager != null) {
                // Primary status is transferred toward the named device, resolved through the
                // factory.
                replicationManager.transferPrimary(this, replicaFactory.createReplica(deviceName), callback);
            }
        } catch (com.peldavik.foundation.ErrorResponseException ex) {
            callback.onFailure(ex.getErrorResponse());
        }
    }

    /**
     * BAD_STATE gets a dedicated unreadable error before the general ACTIVE check.
     */
    @Override
    public void compact() throws com.peldavik.foundation.ErrorResponseException {
        if (state == DatabaseState.BAD_STATE) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.ENTITY_UNREADABLE, "Database " +
                    databaseName + " is in state: " + state);
        }
        ensureState(DatabaseState.ACTIVE);
        if (replicationManager != null) {
            // With replication the manager is asked for primary status using the local replication
            // state.
            replicationManager.requestPrimary(this, replicationState);
        }
    }

    @Override
    public IndexOrder getPartition(int partitionId) {
        // Example: an index with the LEXICOGRAPHIC comparator reports UNSIGNED; any other
        // comparator reports SIGNED.
        return indexes.getBlockFormat(partitionId) == ByteComparators.LEXICOGRAPHIC
                ? IndexOrder.UNSIGNED : IndexOrder.SIGNED;
    }

    @Override
    public void setPaused(boolean isPaused) {
        if (replicationManager != null) {
            // markBadState and checkFreeDiskSpace pass true; resetIfState and ensureState pass
            // false.
            replicationManager.returnLease(databaseName, isPaused);
        }
    }

    /**
     * Rebuilds from the newest checkpoint without replaying the log. With a replay state, the
     * state is filled in instead of the replication manager; the local device's membership in the
     * persisted set decides between ACTIVE and NOT_EXISTING.
     */
    public synchronized void reinitializeFromCheckpoint(LogReplayState state,
                                                        Callback callback) {
        try {
            // Closing aborts pending checkpoints and closes the indexes before the checkpoint is
            // loaded again.
            close();
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
            return;
        }
        setState(DatabaseState.INITIALIZING);

        Checkpoint initialSnapshot;
        try {
            // A missing or broken checkpoint leaves the database in BAD_STATE.
            initialSnapshot = loadCheckpointInfo();
        } catch (ErrorResponseException e) {
            markBadState(e.getMessage());
            callback.onFailure(e.getErrorResponse());
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Reinitializing database %s from checkpoint at %s (no log replay)",
                deviceName, databaseName, initialSnapshot.getLsn());
        // loadCheckpointInfo replaced the indexes unless the checkpoint lsn was INITIAL.
        ReplicaSet persistentReplicaSet = indexes.getReplicaSet();
        if (replicationManager != null) {
            // Here state is the LogReplayState parameter, which shadows the database state field.
            if (state == null) {
                replicationManager.setReplicaSet(databaseName, persistentReplicaSet);
                updateReplicaSetAssignment(persistentReplicaSet);
            } else {
                state.setReplicaSet(persistentReplicaSet);
                state.setLastLsn(initialSnapshot.getLsn());
                state.setSourceLsn(initialSnapshot.getLastSourceLsn());
                // Example: persisted set {A, B} seen on local device C yields NOT_EXISTING.
                state.setState(persistentReplicaSet.contains(localDeviceId) ?
                        DatabaseState.ACTIVE : DatabaseState.NOT_EXISTING);
            }
        }
        // The new log continues from the checkpoint's lsn and source lsn; the callback completes
        // through the log stage.
        logStage.openNew(log, initialSnapshot.getLsn(), initialSnapshot.getLastSourceLsn(),
                callback);
    }

    public synchronized void startCheckpointIfInitialized(final Callback additionalCallback) {
        // Only an INSTANTIATED database runs initializeInternal here; in any other state the
        // callback succeeds at once and nothing is done.
        if (state == DatabaseState.INSTANTIATED) {
            initializeInternal(additionalCallback);
        } else {
            additionalCallback.onSuccess(null);
        }
    }

    public synchronized void initializeIfInstantiated() throws ErrorResponseException {
        // Synchronous counterpart of startCheckpointIfInitialized; other states leave the database
        // untouched.
        if (state == DatabaseState.INSTANTIATED) {
            reinitializeFromLog();
        }
    }

    /**
     * Loads the checkpoint and replays the log. Custom indexes are told their load ended exactly
     * once, with success only if the database became ACTIVE, also when an error occurs before
     * that.
     */
    private synchronized LogReplayState replayDuringInitialize()
            throws ErrorResponseException {
        assert state == DatabaseState.INITIALIZING : this;
        // Custom indexes are closed before data is loaded; each path below reopens them once.
        for (IndexComponent index : customIndexes) {
            index.close();
        }
        boolean indexesLoaded = false;
        try {
            Checkpoint initialSnapshot;
            try {
                initialSnapshot = loadCheckpointInfo();
            } catch (ErrorResponseException e) {
                markBadState(e.getMessage());
                throw e;
            }
            // An INITIAL checkpoint lsn means no checkpoint exists, so the database is assumed not
            // to exist unless replay finds a create entry.
            DatabaseState expectedDbState =
                    initialSnapshot.getLsn() == LogSequenceNumber.INITIAL
                            ? DatabaseState.NOT_EXISTING : DatabaseState.ACTIVE;
            ReplicaSet persistentReplicaSet = null;
            if (indexes != null) {
                persistentReplicaSet = indexes.getReplicaSet();
            }
            // A persisted set without the local device means this replica holds no data, even when
            // a checkpoint exists.
            if (persistentReplicaSet != null && replicationManager != null &&
                    !persistentReplicaSet.contains(localDeviceId)) {
                expectedDbState = DatabaseState.NOT_EXISTING;
            }
            // Example: a checkpoint at (3,40) whose persisted set contains the local device starts
            // replay from (3,40) expecting ACTIVE.
            LogReplayState state =
                    new LogReplayState(
                            persistentReplicaSet,
                            expectedDbState,
                            initialSnapshot.getLsn(),
                            initialSnapshot.getLastSourceLsn());

            // Replays the log into state and records the replay duration metric.
            setupReplay(state);
            replayLog(state);
            for (IndexComponent index : customIndexes) {
                // open(true) only when replay left the database ACTIVE.
                index.open(getState() == DatabaseState.ACTIVE);
            }
            indexesLoaded = true;
            return state;
        } catch (ErrorResponseException e) {
            if (!indexesLoaded) {
                for (IndexComponent index : customIndexes) {
                    index.open(false);
                }
            }
            throw e;
        }

    }

    /**
     * Decides the final state after replay. A corrupted tail is truncated if allowed, otherwise
     * the database goes to BAD_STATE. A replica set override newer than the last replayed lsn
     * replaces the logged set. Returns whether the local replica holds data.
     */
    public boolean replayLog(LogReplayState state) throws ErrorResponseException {
        LogSequenceNumber lsn = null;
        try {
            // A RuntimeException from the block cache is stored as the replay error, so one of the
            // throws below stops the method before the override is used.
            lsn = blockCache.getOverrideLsn(databaseName);
        } catch (RuntimeException e) {
            state.setError(new ErrorResponseException(e));
        }

        if (state.getCorruption() != null) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) The database transaction log of %s was detected to be " +
                            "corrupted during replay. Last known good entry is in %s before " +
                            "offset %d. This may happen due to non-graceful service restarts. " +
                            "Details: %s",
                    deviceName, databaseName, state.getLogFile(), state.getLastGoodOffset(),
                    state.getCorruption().getMessage());
            // Repairing the log is only allowed while the log is closed.
            ErrorResponses.checkState(log == null || log.isClosed(),
                    "Only call fixCorruptedLog during initialize", new Object[0]);
            // Truncation needs both the constant to be on and fixCorruptedLog to report success.
            if (!FIX_CORRUPTED_LOG.get() ||
                    !logStage.fixCorruptedLog(databaseName, state, logManager)) {
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%s) Please cut off database log of %s with 'truncate -s %d %s' " +
                                "and restart the metadata service",
                        deviceName, databaseName, state.getLastGoodOffset(), state.getLogFile());
                // BAD_STATE is recorded in the replay state here and on the database through
                // markBadState below.
                state.setState(DatabaseState.BAD_STATE);
                LOG_CORRUPTION_METRIC.set(
                        MetricKeys.databaseLabels(databaseName, deviceName),
                            state.getLogFile() + ":" + state.getLastGoodOffset());
                markBadState(state.getError().getMessage());
                Logging.logMessage(Logging.LEVEL_WARN, this,
                        "(d:%s) An unrecoverable error occurred while replaying the database log: %s",
                        deviceName, state.getError().getMessage(), databaseName);
                throw new ErrorResponseException(state.getError());
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Automatically handled corrupted database transaction log tail " +
                                "of %s by truncating %s to %d",
                        deviceName, databaseName, state.getLogFile(), state.getLastGoodOffset());
                // With the corruption cleared, the result is handled as if the log ended at the
                // last good offset.
                state.setCorruption((InvalidEntryException) null);
            }
        }
        if (state.getError() != null) {
            markBadState(state.getError().getMessage());
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) An unrecoverable error occurred while replaying the database log: %s",
                    deviceName, state.getError().getMessage(), databaseName);
            throw new ErrorResponseException(state.getError());
        }

        // lsn is non-null here: had getOverrideLsn thrown, the error branches above would already
        // have thrown.
        assert lsn != null;

        ReplicaSet override = null;
        // Example: an override at (4,10) after replay ended at (4,8) replaces the replayed set; an
        // override at (4,8) or earlier is ignored.
        if (lsn.compareWith(state.getLastLsn()) > 0) {
            override =
                    blockCache.loadReplicaSetOverride(databaseName, lsn, replicaFactory);
            assert override != null;
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Found a replica set override for database %s, using %s (%s) instead of %s (%s).",
                    deviceName, databaseName, override, lsn, state.getReplicaSet(), state.getLastLsn());
            assert override.contains(localDeviceId) : databaseName;
            assert override.getVersion() > 0 : lsn + " " + override;
        }

        // An empty NOT_EXISTING database keeps its log and only sets the replica set; nothing is
        // purged.
        if (state.getLastLsn().equals(LogSequenceNumber.INITIAL) &&
                state.getState() == DatabaseState.NOT_EXISTING) {
            // An empty log with an override containing the local device publishes the override;
            // otherwise the replayed set is published and the manager's entry is marked not
            // closed.
            if (replicationManager != null && override != null) {
                if (override.contains(localDeviceId)) {
                    replicationManager.setReplicaSet(databaseName, override);
                } else {
                    replicationManager.setReplicaSet(databaseName, state.getReplicaSet());
                    replicationManager.setClosed(databaseName, false);
                }
            }
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) The log replay / processing to %s found an empty" +
                            " NOT_EXISTING database %s, which has replica set %s and override %s",
                    deviceName, state.getLastLsn(), databaseName, state.getReplicaSet(),
                    override);
            state.setReplicaSet(null);
            // Applied only if the database is currently ACTIVE, NOT_EXISTING or INITIALIZING;
            // otherwise setState denies and logs the change.
            setState(state.getState(), false, DatabaseState.ACTIVE,
                    DatabaseState.NOT_EXISTING,
                    DatabaseState.INITIALIZING);
            // Reported as a local replica although no data exists yet.
            state.setLocalReplica(true);

            // Fully deleted or removed replicas with no override have all memory and disk state
            // purged.
            return true;
        } else if (override == null &&
                (state.getState() == DatabaseState.DELETED ||
                        state.getState() == DatabaseState.NOT_EXISTING)) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) The log replay / processing concluded that the local replica is now" +
                            " %s, from replica set %s (override %s) for database %s (last " +
                            "processed LSN %s), hence removing all memory-resident and " +
                            "persistent state.",
                    deviceName, state.getState(), state.getReplicaSet(), override, databaseName,
                    state.getLastLsn());
            // The replayed set is published to the replication manager before the purge runs.
            if (replicationManager != null && state.getReplicaSet() != null) {
                replicationManager.setReplicaSet(databaseName, state.getReplicaSet());
            }
            state.setReplicaSet(null);

            // purgeState deletes logs and checkpoints and leaves the state PURGING; setState then
            // moves on to the replayed state.
            purgeState(state.getState());
            setState(state.getState());

            state.setLocalReplica(false);
            return false;
        } else {
            if (replicationManager != null && state.getReplicaSet() != null) {
                assert state.getReplicaSet().contains(localDeviceId) || override != null :
                        databaseName + " " + deviceName + " not in " + state + ", but db is ACTIVE";

                ReplicaSet replicaSet = override != null ? override : state.getReplicaSet();
                if (override != null) {
                    replicationManager.setReplicaSet(databaseName, override);
                } else {
                    replicationManager.setReplicaSet(databaseName, replicaSet);
                }
                // The chosen set becomes both the backup list, without the local device, and the
                // persisted set in the indexes.
                updateReplicaSetAssignment(replicaSet);
                indexes.setReplicaSet(replicaSet);
            }

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) The log replay / processing concluded that the local replica is now" +
                            " %s, from replica set %s (override %s) for database %s (last " +
                            "processed LSN %s).",
                    deviceName, state.getState(), state.getReplicaSet(), override, databaseName,
                    state.getLastLsn());
            setState(state.getState(), false, DatabaseState.ACTIVE, DatabaseState.NOT_EXISTING,
                    DatabaseState.INITIALIZING);

            // An override keeps the replica even if replay ended in NOT_EXISTING.
            boolean success =
                    state.getState() == DatabaseState.ACTIVE || override != null;
            state.setLocalReplica(success);

            return success;
        }
    }

    /**
     * Asynchronous initialization: closes, replays, then opens the existing log or a new one. A
     * DELETED result succeeds without opening any log.
     */
    public synchronized void initializeInternal(final Callback callback) {
        LogReplayState state;
        try {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this, "(d:%s) Initializing database: %s", deviceName, databaseName);
            // Closing first drops any previous log and indexes so replay rebuilds everything from
            // the checkpoint and the log.
            close();

            setState(DatabaseState.INITIALIZING);
            state = replayDuringInitialize();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Error when initializing database %s: %s",
                    deviceName, databaseName, e);
            callback.onFailure(e.getErrorResponse());
            return;
        } catch (RuntimeException e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e,
                    "(d:%s) Unexpected error when initializing database %s: %s",
                    deviceName, databaseName, e);
            markBadState(e.getClass().getSimpleName() + ":" + e.getMessage());
            callback.onFailure(ErrorResponses.fromInternalError(e));
            return;
        }
        // A DELETED database opens no log, and the callback succeeds at once.
        if (state.getState() == DatabaseState.DELETED) {
            callback.onSuccess(null);
            return;
        }
        // An existing log is reopened only if replay found a file and did not mark it fresh;
        // otherwise a new log starts at the last replayed lsn.
        if (state.getLogFile() != null && !state.hasFreshLog()) {
            // InitializeCallback is given the replay state together with the caller's callback.
            logStage.openExisting(log, state.getLastLsn(), state.getSourceLsn(),
                    new InitializeCallback(this, state, callback));
        } else {
            // A new log starts at the last replayed lsn and source lsn.
            logStage.openNew(log, state.getLastLsn(),
                    state.getSourceLsn(), callback);
        }
    }

    /**
     * Opens a log starting at INITIAL for a NOT_EXISTING database; an existing log file at this
     * point is unexpected.
     */
    public void initializeNotExisting() throws ErrorResponseException {
        assert state == DatabaseState.NOT_EXISTING : this;
        // A closed log is reset to INITIAL for both lsn and source lsn before it is opened.
        if (log.isClosed()) {
            log.reset(LogSequenceNumber.INITIAL,
                    LogSequenceNumber.INITIAL);
        }
        if (!log.isOpen()) {
            // No current log file is the expected case for a NOT_EXISTING database.
            if (logManager.getCurrentLogFile(databaseName) == null) {
                logStage.openNew(log, LogSequenceNumber.INITIAL);
            } else {
                assert false : this;
                logStage.openExisting(log, LogSequenceNumber.INITIAL);
            }
        }
        assert log.isOpen();
        assert logManager.getCurrentLogFile(databaseName) != null;
    }

    /**
     * Synchronous variant of initializeInternal. After reopening an existing log it may start a
     * checkpoint based on that log's size.
     */
    public synchronized void reinitializeFromLog() throws com.peldavik.foundation.ErrorResponseException {
        Logging.logMessage(Logging.LEVEL_INFO,
                this, "(d:%s) Initializing database: %s", deviceName, databaseName);
        close();
        setState(DatabaseState.INITIALIZING);
        LogReplayState state;
        try {
            // ErrorResponseExceptions from replay propagate unchanged; only runtime failures are
            // wrapped after marking BAD_STATE.
            state = replayDuringInitialize();
        } catch (RuntimeException e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e,
                    "(d:%s) Unexpected error when initializing database %s (direct): %s",
                    deviceName, databaseName, e);
            markBadState(e.getClass().getSimpleName() + ":" + e.getMessage());
            throw new com.peldavik.foundation.ErrorResponseException(e);
        }
        if (state.getState() == DatabaseState.DELETED) {
            return;
        }
        // The log state is positioned at the replay end before a file is opened, while the
        // asynchronous path passes these lsns to the log stage instead.
        log.reset(state.getLastLsn(), state.getSourceLsn());
        if (state.getLogFile() != null && !state.hasFreshLog()) {
            logStage.openExisting(log, state.getLastLsn());
            // Checks the reopened file's size against the thresholds; this automatic checkpoint
            // does not wait for its commit.
            maybeCheckpointOnLog(log);
        } else {
            logStage.openNew(log, state.getLastLsn());
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Direct initialization complete for database %s " +
                        "(last replayed LSN %s, replica set %s)",
                deviceName, databaseName, state.getLastLsn(),
                replicationManager != null ? replicationManager.getReplicaSet(databaseName) : null);
    }

    /**
     * Resets only if the database is still in expectedState; concurrent callers find RESETTING and
     * skip.
     */
    public void resetOnError(DatabaseState expectedState,
                             com.peldavik.proto.RPC.RPCHeader.ErrorResponse errorResponse) {
        // Only the caller whose resetIfState moved the state to RESETTING finishes the reset.
        if (resetIfState(expectedState, errorResponse)) {
            finishReset();
        }
    }

    /**
     * Fails pending log work with the given error and returns the lease before the caller finishes
     * the reset.
     */
    public boolean resetIfState(DatabaseState expectedState,
                                com.peldavik.proto.RPC.RPCHeader.ErrorResponse response) {
        assert state != DatabaseState.INSTANTIATED : "Unexpected state: " + state;
        // Example: a reset requested for ACTIVE while the database is already RESETTING returns
        // false silently; from any other state it logs and returns false.
        if (state != expectedState) {
            if (state != DatabaseState.RESETTING) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Not resetting for database %s in state: %s",
                        deviceName, databaseName, state);
            }
            return false;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Resetting database %s after error %s",
                deviceName, databaseName, ErrorResponses.describe(response));
        // setState takes the barrier exclusively, so this waits for writers that hold it shared.
        setState(DatabaseState.RESETTING);

        if (log != null) {
            // Pending log work fails with the same error that caused the reset.
            log.fail(response);
        }
        setPaused(false);
        return true;
    }

    public void finishReset() {
        assert state == DatabaseState.RESETTING : "Unexpected state: " + state;
        // ResetDatabaseCallback receives the outcome when the log stage has reset the log.
        logStage.reset(log, new ResetDatabaseCallback(this));
    }

    /**
     * The delay before a reset database seeks its lease again: random up to maxDelayMs, so that
     * the replicas of a database do not all try at once. Fails once the database left RESETTING.
     */
    long computeRetryDelay(long maxDelayMs) throws ErrorResponseException {
        ensureState(DatabaseState.RESETTING);
        // Example: maxDelayMs 1000 yields a value from 0 to 999, since Math.random is below 1 and
        // the cast truncates.
        return (long) (maxDelayMs * Math.random());
    }

    void scheduleInitialize(long delayMs) {
        // InitializeTask runs on the executor after delayMs milliseconds.
        executor.schedule(new InitializeTask(this), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Write errors are handled asynchronously by a retry task on the log, and only if the database
     * was ACTIVE.
     */
    public void handleWriteError(boolean localWrite, com.peldavik.proto.RPC.RPCHeader.ErrorResponse errorResponse) {
        if (localWrite) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Resetting database %s after write error: %s / %s",
                    deviceName, databaseName, errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
        } else {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Resetting database %s after replication error: %s / %s",
                    deviceName, databaseName, errorResponse.getErrorMessage(),
                    errorResponse.getErrorType());
        }
        if (resetIfState(DatabaseState.ACTIVE, errorResponse)) {
            // Unlike resetOnError, the rest of the reset runs as RetryResetTask on the log's queue
            // instead of on this thread.
            log.execute(new RetryResetTask(this, log));
        }
    }

    /**
     * Sets the in-progress flag first and returns the exclusive barrier stamp; if the barrier
     * cannot be taken within the timeout, the flag is cleared again.
     */
    public long beginCheckpoint() throws com.peldavik.foundation.ErrorResponseException {
        // initialize demands ACTIVE and, with replication, primary status, so a caller failing
        // those checks throws before the flag is touched.
        initialize();
        // getAndSet tests and sets in one atomic step: of two concurrent callers only one sees
        // false and proceeds.
        if (checkpointInProgress.getAndSet(true)) {
            throw new com.peldavik.foundation.ErrorResponseException(CHECKPOINT_IN_PROGRESS_RESPONSE);
        }
        CHECKPOINT_IN_PROGRESS_METRIC.set(
                MetricKeys.databaseLabels(databaseName, deviceName), 1.0);
        try {
            // The exclusive stamp waits for writers holding the barrier shared, up to one minute
            // by default.
            return barrier.tryLockExclusive(EXCLUSIVE_BARRIER_TIMEOUT.getInMs());
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            // Clearing the flag here keeps a barrier timeout from blocking every later checkpoint.
            endCheckpoint();
            throw e;
        }
    }

    /**
     * Flushes queued log work, seals the log and starts a new file, in this order, so the
     * checkpoint covers exactly the sealed file.
     */
    public void sealLog(CheckpointCallback callback) throws
            com.peldavik.foundation.ErrorResponseException {
        sealLogInternal();
        log.seal(callback);
        log.reopenLog();
    }

    @SneakyThrows
    private void sealLogInternal() {
        RpcFuture future = RpcFuture.create();
        // The flush task runs on the log's queue, so work queued earlier is written before the log
        // is sealed.
        log.execute(new LogFlushTask(this, log, future));
        future.get();
    }

    /**
     * Also clears the backpressure flag under the same lock that prepareRead uses, so a late
     * sample cannot set it again.
     */
    public void endCheckpoint() {
        assert checkpointInProgress.get() : this;
        synchronized (checkpointInProgress) {
            checkpointInProgress.set(false);
            inMemorySizeExceeded = false;
        }
        CHECKPOINT_IN_PROGRESS_METRIC.set(
                MetricKeys.databaseLabels(databaseName, deviceName), 0.0);
    }

    public LatchTable getLockTable() {
        return lockTable;
    }

    public IndexedDatabase getIndexes() {
        return indexes;
    }

    public DatabaseState getState() {
        return state;
    }

    /**
     * Errors are ignored; automatic checkpoints are best effort.
     */
    public void maybeCheckpoint() {
        // A running checkpoint makes this call a no-op.
        if (isCheckpointInProgress()) {
            return;
        }
        try {
            // Passing true makes checkpoint wait for both the commit and the replica
            // acknowledgement.
            checkpointIfNeeded(getTransactionLogSize(), getLastCheckpointTimestamp(), true);
        } catch (ErrorResponseException e) {
        }
    }

    void maybeCheckpointOnLog(ReplicaLogState log) {
        if (isCheckpointInProgress()) {
            return;
        }
        try {
            // Uses the given log's current file size; false means checkpoint does not wait for the
            // outcome.
            checkpointIfNeeded(
                    log.getCurrentFile().getSize(),
                    getLastCheckpointTimestamp(),
                    false);
        } catch (ErrorResponseException e) {
        }
    }

    /**
     * Checkpoints an empty log never. Otherwise age wins over size: example, with a 12 h delay and
     * 30% jitter the interval lies between 12 and 15.6 h; past that, any non-empty log triggers
     * one, otherwise only logs over 256 MiB do.
     */
    private void checkpointIfNeeded(long transactionLogSize,
                                    long checkpointTimestamp,
                                    boolean clearLeasesDuringCheckpoint) {
        if (transactionLogSize == 0) {
            return;
        }
        // Example: with an interval of 13 h and a last checkpoint 14 h ago, age triggers the
        // checkpoint whatever the log size.
        if (checkpointTimestamp < System.currentTimeMillis() - autoCheckpointIntervalMs) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "(d:%s) Triggering periodic checkpoint for database %s because " +
                            "last checkpoint was more than %s old (%s).",
                    deviceName, databaseName,
                    UnitFormatter.formatShortDuration(autoCheckpointIntervalMs),
                    IsoTimestamp.getIsoTimestamp(checkpointTimestamp));
        } else if (transactionLogSize > logSizeThreshold) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "(d:%s) Triggering checkpoint for database %s because " +
                            "current log file size %s exceeds threshold of %s.",
                    deviceName, databaseName,
                    UnitFormatter.formatBinaryBytes(transactionLogSize),
                    UnitFormatter.formatBinaryBytes(logSizeThreshold));
        } else {
            return;
        }
        try {
            checkpoint(clearLeasesDuringCheckpoint);
        } catch (ErrorResponseException e) {
            // REDIRECT failures are expected when this device is not primary and are not logged.
            if (e.getErrorType() != com.peldavik.proto.RPC.ErrorType.REDIRECT) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Triggering automated checkpoint for database %s failed: %s",
                        deviceName, databaseName, e);
            }
        }
    }

    public boolean isCheckpointInProgress() {
        return checkpointInProgress.get();
    }

    /**
     * Writes an empty update entry flagged as checkpoint, carrying a snapshot taken under the
     * exclusive barrier. With clearLeases the call waits for both commit and replica
     * acknowledgement.
     */
    public void checkpoint(boolean clearLeases) throws com.peldavik.foundation.ErrorResponseException {
        final UpdateLogEntry logEntry =
                new UpdateLogEntry(databaseName,
                        getDeviceId(),
                        new BatchUpdate(),
                        true);
        // Futures exist only when the caller waits; otherwise both callbacks are built with null.
        RpcFuture callbackFuture = clearLeases ? RpcFuture.create() : null;
        RpcFuture acked = clearLeases ? RpcFuture.create() : null;

        // Zero marks that no stamp was obtained, so the finally block releases nothing when
        // beginCheckpoint failed.
        long exLock = 0;
        // This local shadows the field: it is true only while this method is responsible for
        // ending the checkpoint. If beginCheckpoint throws it stays false, so a checkpoint started
        // by another caller is not ended here.
        boolean checkpointInProgress = false;
        try {
            exLock = beginCheckpoint();
            checkpointInProgress = true;
            ReplicaSet replicaSet = null;
            if (replicationManager != null) {
                // The full set is read only for the assertion; the entry itself goes to the backup
                // set.
                replicaSet = replicationManager.getReplicaSet(databaseName);
                assert replicaSet != null :
                        "Replicated database, no replica set: " + databaseName;
                replicaSet = replicationManager.getBackupReplicaSet(databaseName);
            }
            // Writers are blocked by the exclusive stamp, and updateAtomic applies and appends
            // under the shared stamp, so no batch is half applied when the snapshot is taken.
            logEntry.setSnapshot(getSnapshot(exLock));
            // acked completes through the replication callback of the entry, callbackFuture
            // through the commit callback.
            logEntry.setReplicationCallback(new ReplicaCallbackWrapper(this,
                    acked));
            Callback callback =
                    new ReplicaCallback(this, callbackFuture);
            // From here on the commit callback is responsible for ending the checkpoint.
            checkpointInProgress = false;
            logStage.append(log, logEntry, replicaSet, callback);
        } finally {
            // The exclusive barrier is released right after append; the snapshot already fixes the
            // content.
            if (exLock != 0) {
                releaseExclusiveAccess(exLock);
            }
            if (checkpointInProgress) {
                endCheckpoint();
            }
        }
        if (clearLeases) {
            // Waits for the commit first, then for the replica acknowledgement.
            callbackFuture.get();
            acked.get();
        }
    }

    public DatabaseSnapshot getSnapshot(long barrierStamp) throws ErrorResponseException {
        assert checkpointInProgress.get();
        assert barrier.isExclusiveStampValid(barrierStamp);
        return getSnapshotInternal();
    }

    public DatabaseSnapshot getSnapshotInternal() throws ErrorResponseException {
        return indexes.createSnapshot();
    }

    /**
     * Below the minimum, a primary returns its lease so another replica can take over, and the
     * caller gets RETRY_OTHER_IMMEDIATELY.
     */
    @SneakyThrows
    public void checkFreeDiskSpace(String context) {
        // Example: 500 MiB free against the default 1 GiB minimum fails with
        // RETRY_OTHER_IMMEDIATELY, and a primary also returns its lease.
        long freeSpace = logManager.getFreeDiskSpace();
        if (freeSpace < minFreeDiskSpace) {
            if (replicationManager != null && replicationState.isPrimary()) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) Database %s returns lease because only %d bytes are free on disk.",
                        deviceName, databaseName, freeSpace);
                setPaused(true);
            }
            String errorMessage = context + " Device " + deviceName + " has only " +
                    freeSpace + " bytes left. At least " +
                    minFreeDiskSpace + " free bytes are required.";
            Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
            throw new ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, errorMessage);
        }
    }

    /**
     * Applies one entry either during replay, where state records lsn, source lsn and statistics,
     * or live with state null, where effects go straight to the replication manager and database
     * state.
     */
    public void applyLogEntry(LogEntry logEntry, LogReplayState state)
            throws com.peldavik.foundation.ErrorResponseException {
        assert logEntry.getDatabaseId().equals(databaseName);
        switch (logEntry.getEntryType()) {
            case DB_CREATE:
                applyCreateEntry((DatabaseCreateEntry) logEntry, state);
                break;
            case DB_DELETE:
                applyDeleteEntry((DatabaseDeleteEntry) logEntry, state);
                break;
            case UPDATE:
                applyUpdateEntry((UpdateLogEntry) logEntry, state);
                break;
            case REPLICA_ADD:
            case REPLICA_REMOVE:
                applyReplicaEntry((ReplicaLogEntry) logEntry, state);
                break;
            case SET_COMPARATOR:
                applyComparatorEntry((SetComparatorLogEntry) logEntry, state);
                break;
            case EPOCH_CHANGE:
                applyEpochChange((EpochChangeEntry) logEntry, state);
                break;
            default:
                throw new com.peldavik.foundation.ErrorResponseException(
                        com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR,
                        "unknown log entry type: " + logEntry.getEntryType());
        }
        // Replay bookkeeping runs only after the entry applied; an exception, including an unknown
        // type, leaves lastLsn at the previous entry.
        if (state != null) {
            state.setLastLsn(logEntry.getLsn());
            // An entry without a source lsn keeps the previous source lsn.
            if (logEntry.getSourceLsn() != null) {
                state.setSourceLsn(logEntry.getSourceLsn());
            }
            state.getStatistics().record(logEntry);
        }
    }

    private void applyCreateEntry(DatabaseCreateEntry createEntry, LogReplayState state)
            throws com.peldavik.foundation.ErrorResponseException {
        assert this.databaseName.equals(createEntry.getDatabaseId());
        // Create entries occur only at lsn (1,2) or (0,1).
        assert createEntry.getLsn().equals(
               new LogSequenceNumber(1, 2)) ||
               createEntry.getLsn().equals(new LogSequenceNumber(0, 1)) :
                "Unexpected operation LSN " + deviceName + ": " + createEntry;

        // During replay the set goes into the replay state; live, it goes to the replication
        // manager if that does not manage the database yet, and always to the backup list.
        if (replicationManager != null && createEntry.getReplicaSet() != null) {
            if (state != null) {
                assert state.getReplicaSet() == null ||
                        state.getReplicaSet().equals(createEntry.getReplicaSet())
                : state.getReplicaSet() +
                        " would be overwritten w/ " +
                        createEntry.getReplicaSet();
                state.setReplicaSet(createEntry.getReplicaSet());
            } else {
                if (!replicationManager.isManaged(databaseName)) {
                    replicationManager.setReplicaSet(databaseName,
                            createEntry.getReplicaSet());
                }
                updateReplicaSetAssignment(createEntry.getReplicaSet());
            }
        }
        // Indexes already loaded from a checkpoint are kept; the create entry then only
        // contributes its replica set.
        if (indexes != null && !indexes.isClosed()) {
            return;
        }
        // Fresh indexes start at the create lsn with the comparators carried by the entry.
        initializeIndexes(new IndexedDatabase(createEntry.getDatabaseId(),
                createEntry.getLsn(), deviceName,
                createEntry.getComparators()));
        // Initial records go through applyUpdates, so custom indexes see them with the create lsn.
        applyUpdates(createEntry.getLsn(), createEntry.getInitialRecords());
        indexes.setReplicaSet(createEntry.getReplicaSet());
        // A create at (1,2) implies the epoch began at (1,1) with no previous epoch.
        if (createEntry.getLsn().equals(
                new LogSequenceNumber(1, 2))) {
            indexes.setEpochChange(
                    new LogSequenceNumber(1, 1),
                    new LogSequenceNumber(0, 0));
        }
        // Creation counts as the newest checkpoint for the age test in checkpointIfNeeded.
        lastCheckpointTimestamp = System.currentTimeMillis();

        // Example: a create entry with set {A, B} applied on device C leaves the state unchanged;
        // on A or B it becomes ACTIVE.
        if (replicationManager == null || createEntry.getReplicaSet() == null ||
                createEntry.getReplicaSet().contains(localDeviceId)) {
            if (state == null) {
                setStateForced(DatabaseState.ACTIVE);
            } else {
                state.setState(DatabaseState.ACTIVE);
            }
        }
        if (asyncReplicationManager != null) {
            asyncReplicationManager.onDatabaseCreated(createEntry.getDatabaseId());
        }
    }

    private void applyDeleteEntry(DatabaseDeleteEntry deleteEntry, LogReplayState state) {
        assert this.databaseName.equals(deleteEntry.getDatabaseId());
        // Live application forces DELETED without the barrier; replay records it in the replay
        // state only.
        if (state == null) {
            setStateForced(DatabaseState.DELETED);
        } else {
            state.setState(DatabaseState.DELETED);
        }
    }

    private void applyEpochChange(EpochChangeEntry epochChangeEntry,
                                  LogReplayState state)
            throws com.peldavik.foundation.ErrorResponseException {
        assert this.databaseName.equals(epochChangeEntry.getDatabaseId());
        // Example: with no indexes yet, an epoch change at (1,1) passes silently while one at
        // (2,5) fails with IO_ERROR.
        if (indexes != null) {
            indexes.setEpochChange(epochChangeEntry.getLsn(),
                    epochChangeEntry.getLastLsn());
        } else if (epochChangeEntry.getLsn().getEpochNo() != 1) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.IO_ERROR,
                    "Unexpected epoch change " + epochChangeEntry.toString());
        }
    }

    private void applyUpdateEntry(UpdateLogEntry updateEntry, LogReplayState state)
            throws com.peldavik.foundation.ErrorResponseException {
        // Updates are refused in other states, such as RESETTING or BAD_STATE.
        ensureState(DatabaseState.ACTIVE, DatabaseState.INITIALIZING,
                DatabaseState.NOT_EXISTING);
        applyUpdates(updateEntry.getLsn(), updateEntry.getRecords());
        // During replay the lsn of the latest checkpoint entry seen is kept in the replay state.
        if (state != null && updateEntry.isCheckpoint()) {
            state.setCheckpointLsn(updateEntry.getLsn());
        }
    }

    /**
     * Custom indexes see each record with the entry's lsn, after the main indexes have applied the
     * whole batch.
     */
    private void applyUpdates(LogSequenceNumber lsn, BatchUpdate batchedUpdates)
            throws com.peldavik.foundation.ErrorResponseException {
        if (indexes == null) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.IO_ERROR,
                    "Attempting to update " + batchedUpdates +
                    " for non-existing database.");
        }
        // Example: three records and two custom indexes give one applyBatch call on the indexes
        // followed by six apply calls.
        indexes.applyBatch(batchedUpdates);
        for (IndexComponent customIndex : customIndexes) {
            for (IndexRecord2 update : (Collection<IndexRecord2>) batchedUpdates.getEntries()) {
                customIndex.apply(lsn, update.getIndexId(), update);
            }
        }
    }

    private void applyReplicaEntry(ReplicaLogEntry replicaEntry, LogReplayState state)
            throws com.peldavik.foundation.ErrorResponseException {
        assert this.databaseName.equals(replicaEntry.getDatabaseId());
        assert indexes != null;

        if (replicationManager == null) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Ignoring log entry %s because replication is not enabled",
                    deviceName, replicaEntry);
            return;
        }

        if (replicaEntry.getReplicaSet() == null) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.INTERNAL_SERVER_ERROR,
                    "Found LogEntry from old database version, needs downgrade.");
        }
        // Live entries update the replication manager, the backup list and the indexes; replay
        // keeps the set in the replay state and the indexes.
        if (state == null) {
            replicationManager.setReplicaSet(this.databaseName, replicaEntry.getReplicaSet());
            updateReplicaSetAssignment(replicaEntry.getReplicaSet());
            indexes.setReplicaSet(replicaEntry.getReplicaSet());
        } else {
            state.updateReplicaSet(replicaEntry.getReplicaSet());
            indexes.setReplicaSet(replicaEntry.getReplicaSet());
        }
        // Added wins over removed when both apply to this device.
        boolean added = replicaEntry.addsReplica(deviceName);
        boolean removed = replicaEntry.removesReplica(deviceName);
        if (state == null) {
            if (added) {
                setStateForced(DatabaseState.ACTIVE);
            } else if (removed) {
                setStateForced(DatabaseState.NOT_EXISTING);
            }
        } else {
            if (added) {
                state.setState(DatabaseState.ACTIVE);
            } else if (removed) {
                state.setState(DatabaseState.NOT_EXISTING);
            }
        }
    }

    private void applyComparatorEntry(SetComparatorLogEntry entry,
                                      LogReplayState state)
            throws com.peldavik.foundation.ErrorResponseException {
        assert this.databaseName.equals(entry.getDatabaseId());
        if (indexes == null) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.IO_ERROR,
                    "Attempting to process log entry " + entry.describe() +
                            " for non-existing database.");
        }
        // Comparators accumulate in the indexes; nothing is recorded in the replay state.
        indexes.addComparator(entry.getComparator());
    }

    /**
     * Returns when the state is one of those given. Otherwise a primary returns its lease, except
     * while still starting up, and the caller gets UNKNOWN_RPC_TARGET for missing databases or
     * RETRY_OTHER_IMMEDIATELY for any other state.
     */
    @SneakyThrows
    void ensureState(DatabaseState... expectedState) throws ErrorResponseException {
        // Example: ensureState(ACTIVE, NOT_EXISTING) returns for NOT_EXISTING; called with no
        // arguments it always throws.
        for (DatabaseState state : expectedState) {
            if (this.state == state) {
                return;
            }
        }
        // The lease is not returned again while a return is already underway, nor while the
        // database is still INITIALIZING or INSTANTIATED.
        if (replicationState != null && replicationState.isPrimary() &&
                !replicationState.isReturningLease() &&
                state != DatabaseState.INITIALIZING &&
                state != DatabaseState.INSTANTIATED) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this, "(d:%s) Database %s returns lease because its state %s " +
                            "(%s) is not acceptable, expecting %s",
                    deviceName, databaseName, state, replicationState.getState(),
                    Arrays.toString(expectedState));
            setPaused(false);
        }
        if (state == DatabaseState.NOT_EXISTING ||
                state == DatabaseState.PURGING ||
                state == DatabaseState.DELETED) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    com.peldavik.proto.RPC.ErrorType.UNKNOWN_RPC_TARGET,
                    "database " + databaseName +
                    " not found");
        }
        throw new com.peldavik.foundation.ErrorResponseException(
                com.peldavik.proto.RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
                "could not perform operation on database " + databaseName +
                " (d:" + deviceName + ") because it is in state " + state);
    }

    /**
     * Loads the newest checkpoint into fresh indexes unless its lsn is INITIAL, and takes over its
     * timestamp.
     */
    private Checkpoint loadCheckpointInfo() throws ErrorResponseException {
        Checkpoint checkpoint =
                blockCache.getLatestCheckpoint(databaseName);
        LogSequenceNumber currentSnapshot = checkpoint.getLsn();
        CHECKPOINT_LSN_ON_LOAD_METRIC.set(
                MetricKeys.databaseLabels(databaseName, deviceName),
                currentSnapshot.toString());

        // An INITIAL lsn loads nothing and leaves the indexes as they were.
        if (!currentSnapshot.equals(LogSequenceNumber.INITIAL)) {
            assert indexes == null || indexes.isClosed();
            initializeIndexes(blockCache.loadCheckpoint(databaseName, currentSnapshot,
                    replicaFactory));
        }
        // The checkpoint's timestamp is taken over even when its lsn is INITIAL.
        setLastCheckpointTimestamp(checkpoint.getTimestampMs());
        return checkpoint;
    }

    public void setState(DatabaseState state) {
        // BAD_STATE is refused here and in setStateForced, leaving markBadState as the way to
        // reach it.
        assert state != DatabaseState.BAD_STATE;
        setState(state, false);
    }

    public void setStateForced(DatabaseState state) {
        assert state != DatabaseState.BAD_STATE;
        setState(state, true);
    }

    /**
     * BAD_STATE can only be set here; it also records the reason as a metric and pauses so this
     * replica stops seeking the primary role.
     */
    void markBadState(String errorMessage) {
        BAD_STATE_ERROR_METRIC.set(
                MetricKeys.databaseLabels(databaseName, deviceName), errorMessage);
        // Non-forced, so it waits for the exclusive barrier like any other state change.
        setState(DatabaseState.BAD_STATE, false);
        Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%s) Database %s in %s, no longer trying to become primary",
                deviceName, databaseName, state);
        setPaused(true);
    }

    private void setState(DatabaseState state, boolean force) {
        // An empty list means any previous state is allowed.
        setState(state, force, new DatabaseState[0]);
    }

    /**
     * Non-forced changes happen under the barrier; forced ones do not, for callers already holding
     * it. A non-empty possiblePrevious list limits the allowed prior states; a denied change is
     * logged and ignored.
     */
    public void setState(DatabaseState state, boolean force, DatabaseState... possiblePrevious) {
        // Read before locking, only for the log line; the checks under the lock use the current
        // value.
        DatabaseState previous = this.state;
        if (!force) {
            try (Lease database = barrier.lockExclusive()) {
                // Setting the current state again is a no-op: no metric, log or listener call.
                if (this.state == state) {
                    return;
                }
                if (possiblePrevious.length > 0 &&
                        !Arrays.asList(possiblePrevious).contains(this.state)) {
                    Logging.logMessage(Logging.LEVEL_INFO, this,
                            "(d:%s) %s: denying %s -> %s as database is not in state %s",
                            deviceName, databaseName, previous == null ? "NONE" : previous,
                            state,
                            Arrays.asList(possiblePrevious));
                    return;
                }
                this.state = state;
            }
        } else {
            if (this.state == state) {
                return;
            }
            if (possiblePrevious.length > 0 &&
                    !Arrays.asList(possiblePrevious).contains(this.state)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "(d:%s) %s: denying %s -> %s as database is not in state %s",
                        deviceName, databaseName, previous == null ? "NONE" : previous, state,
                        Arrays.asList(possiblePrevious));
                return;
            }
            this.state = state;
        }
        // For non-forced changes the metric, log and listener run after the barrier is released.
        STATE_METRIC.set(MetricKeys.databaseLabels(databaseName, deviceName),
                state.toString());
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) %s: %s -> %s", deviceName, databaseName,
                previous == null ? "NONE" : previous,
                state);
        if (stateListener != null) {
            // The listener sees every accepted change, forced ones included.
            stateListener.onStatusChanged(databaseName, state);
        }
    }

    /**
     * Creates via a logged create entry, waits for it to commit, and only then registers the
     * replica set.
     */
    @SneakyThrows
    public void createDatabase(ReplicaSet replicaSet, List initialRecordChecksums,
                               IndexRecord2... records) {
        // ACTIVE and PURGING pass this check only to be answered with a specific error below.
        ensureState(DatabaseState.NOT_EXISTING, DatabaseState.ACTIVE,
                DatabaseState.PURGING, DatabaseState.DELETED);
        if (state == DatabaseState.PURGING) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.RETRY,
                    "Database %s is currently being purged", databaseName);
        }
        if (state != DatabaseState.NOT_EXISTING && state != DatabaseState.DELETED) {
            throw new com.peldavik.foundation.ErrorResponseException(
                    RPC.ErrorType.ENTITY_EXISTS_ALREADY, "Database %s exists already",
                    databaseName);
        }

        RpcFuture callbackFuture = RpcFuture.create();
        BatchUpdate initialRecords = new BatchUpdate(records);
        // The creator id is the device name parsed as a number, which requires numeric device
        // names when a replica set is given.
        DatabaseCreateEntry createEntry =
                new DatabaseCreateEntry(
                        databaseName,
                        replicaSet != null && deviceName != null ?
                                Long.parseLong(deviceName) : -1L,
                        initialRecords,
                        replicaSet,
                        initialRecordChecksums);
        // The retrying commit callback completes callbackFuture once the create entry commits.
        CommitCallback callback =
                new RetryingCommitCallback(deviceName, this, createEntry, callbackFuture);
        // Acknowledgement latency is recorded in the update latency metric.
        callback.setAckHandler(getWriteSequencer().start());
        // Backups are the given set minus the local device; without replication or without a set
        // there are none.
        logStage.append(log,
                createEntry,
                replicationManager != null && replicaSet != null ?
                        replicaSet.without(replicaFactory.createReplica(deviceName)) :
                        null,
                callback);
        // Blocks until the create entry has committed.
        callbackFuture.get();

        if (replicationManager != null && replicaSet != null) {
            // Registration waits for the commit, so a failed create leaves the replication manager
            // and backup list unchanged.
            replicationManager.setReplicaSet(databaseName, replicaSet);
            updateReplicaSetAssignment(replicaSet);
        }
    }

    /**
     * Marks DELETED before logging so new work is refused, then purges and sets DELETED again
     * after PURGING.
     */
    @SneakyThrows
    public void deleteDatabase() {
        ensureState(DatabaseState.NOT_EXISTING, DatabaseState.ACTIVE,
                DatabaseState.PURGING, DatabaseState.DELETED);
        // After ensureState only an ACTIVE database reaches the deletion below.
        if (getState() == DatabaseState.NOT_EXISTING ||
                getState() == DatabaseState.PURGING ||
                getState() == DatabaseState.DELETED) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Database '" + databaseName + "' does not exist");
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Deleting database %s on former primary",
                deviceName, getName());
        // DELETED is set before logging, so any later ensureState(ACTIVE) answers
        // UNKNOWN_RPC_TARGET.
        setState(DatabaseState.DELETED);
        RpcFuture callbackFuture = RpcFuture.create();
        DatabaseDeleteEntry deleteEntry =
                new DatabaseDeleteEntry(
                        databaseName, deviceName == null ? -1L : Long.parseLong(deviceName));
        // getLogChecked throws if the log is already closed.
        logStage.append(getLogChecked(),
                deleteEntry,
                replicationManager == null ? null : replicationManager.getBackupReplicaSet(databaseName),
                callbackFuture);
        callbackFuture.get();
        // purgeState ends in PURGING, checked by the assertion below, and DELETED is set again
        // afterwards.
        purgeState(DatabaseState.DELETED);
        assert state == DatabaseState.PURGING : this;
        setState(DatabaseState.DELETED);
    }

    public void setStateAsync(DatabaseState newState, Callback callback) {
        // ReplicaSetUpdateTask runs on the log's queue with the new state and the callback.
        log.execute(new ReplicaSetUpdateTask(this, log, newState,
                callback));
    }

    /**
     * Stops replication, closes the log, deletes logs and checkpoints and marks the checkpoint lsn
     * as PURGED. A failed log deletion leaves BAD_STATE.
     */
    synchronized void purgeState(DatabaseState nextState)
            throws com.peldavik.foundation.ErrorResponseException {
        assert nextState == DatabaseState.NOT_EXISTING || nextState == DatabaseState.DELETED :
                state + " db " + this;


        if (replicationState != null) {
            // Replication state stops first, then any registered task is cancelled, then PURGING
            // is set.
            replicationState.stop();
        }
        cancelRunningTask();
        setState(DatabaseState.PURGING);

        if (log != null) {
            // The log is stopped, then closed by the log stage.
            log.stop();
            logStage.close(log);
            assert log.isClosed() : log;
        }
        assert log == null || log.isClosed() : this;
        // Index files are removed only when the database is deleted, not when it becomes
        // NOT_EXISTING.
        closeLog(nextState == DatabaseState.DELETED);

        try {
            logStage.deleteLogs(databaseName);
        } catch (com.peldavik.foundation.ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Deleting transaction logs for database %s failed: %s",
                    deviceName,
                    databaseName, e);
            // A failed log deletion leaves BAD_STATE and skips deleting the checkpoints.
            markBadState(e.getMessage());
            throw e;
        }
        blockCache.deleteCheckpoints(databaseName);
        // After the checkpoints are deleted, the checkpoint lsn is set to PURGED for this
        // database.
        blockCache.setCheckpointLsn(databaseName, LogSequenceNumber.PURGED);

        releaseResources();
        if (replicationManager != null) {
            replicationManager.remove(databaseName,
                    nextState == DatabaseState.DELETED);
            // The backlog is cleared while holding replicationState's monitor.
            synchronized (replicationState) {
                replicaBacklog.clear();
            }
        }
    }

    /**
     * Metric removal runs only with a device name, because all keys include it.
     */
    private void releaseResources() {
        if (replicationState != null) {
            replicationState.close();
        }
        if (replicationManager != null) {
            replicaBacklog.close();
        }
        checkpointer.resetFailureCount(databaseName);
        backpressureNormalCounter.clear();
        barrier.clearMetrics();
        retentionManager.shutdown();

        if (deviceName != null) {
            String key = MetricKeys.forDevice(deviceName);
            LOOKUP_LATENCY_METRIC.remove(key);
            UPDATE_LATENCY_METRIC.remove(key);
            String databaseKey = MetricKeys.forDatabase(databaseName, deviceName);
            STATE_METRIC.remove(databaseKey);
            TRANSACTION_COMMIT_METRIC.remove(databaseKey);
            TRANSACTION_READ_ONLY_METRIC.remove(databaseKey);
            TRANSACTION_COLLISIONS_METRIC.remove(databaseKey);
            ITERATIONS_METRIC.remove(databaseKey);
            CHECKPOINTING_BACKPRESSURE_NORMAL_METRIC.remove(databaseKey);
            LOG_REPLAY_DURATION_METRIC.remove(databaseKey);
            CHECKPOINT_IN_PROGRESS_METRIC.remove(databaseKey);
            CHECKPOINT_LSN_ON_LOAD_METRIC.remove(databaseKey);
            LAST_CHECKPOINT_TIMESTAMP_METRIC.remove(databaseKey);
            ReplicationService.inconsistentCheckpointCounter.remove(new String[] {databaseKey});
            CheckpointChunkFetcher.clearMetrics(deviceName, databaseName);
            CheckpointSyncContext.clearFailureMetric(deviceName, databaseName);
            CheckpointQueue.clearMetric(deviceName, databaseName);
            StateFetcher.reset(deviceName, databaseName);
            TransactionLogManager.removeMetrics(deviceName, databaseName);
            ReplicationStateTask.removeMetrics(deviceName, databaseName);


        }
    }

    public AccessTracker getReplicaSetTracker() {
        return accessTracker;
    }

    public boolean hasCheckpoint() {
        return checkpointer.hasPending(databaseName);
    }

    public void releaseCheckpoint() {
        checkpointer.waitForCheckpoints(databaseName);
    }

    public void purgeCheckpoints() {
        logStage.purgeCheckpoints(log);
    }

    private void setupReplay(LogReplayState state) {
        logReplayer.replay(logManager, this, state);
        LOG_REPLAY_DURATION_METRIC.set(MetricKeys.databaseLabels(databaseName, deviceName),
                state.getStatistics().durationMs);
    }

    @Override
    @SneakyThrows
    public void initialize() {
        // RESETTING answers RETRY before ensureState would answer RETRY_OTHER_IMMEDIATELY.
        if (state == DatabaseState.RESETTING) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.RETRY,
                    "Database %s is currently resetting", databaseName);
        }
        ensureState(DatabaseState.ACTIVE);
        if (replicationManager != null) {
            // initialize only checks the state and primary status; loading data happens in
            // initializeInternal and reinitializeFromLog.
            replicationManager.ensurePrimary(databaseName, replicationState);
        }
    }

    @Override
    @SneakyThrows
    public void reset() throws ErrorResponseException {
        if (state == DatabaseState.RESETTING) {
            throw new com.peldavik.foundation.ErrorResponseException(RPC.ErrorType.RETRY,
                    "Database %s is currently resetting", databaseName);
        }
        ensureState(DatabaseState.ACTIVE);
        if (replicationManager != null) {
            // Same checks as initialize, but with ensureLease in place of ensurePrimary.
            replicationManager.ensureLease(databaseName, replicationState);
        }
    }

    @Override
    @SneakyThrows
    public void setReadOnly(boolean checkLease) {
        // With the constant on, BAD_STATE also passes.
        if (readOnlyInBadState) {
            ensureState(DatabaseState.ACTIVE, DatabaseState.BAD_STATE);
        } else {
            ensureState(DatabaseState.ACTIVE);
        }
        if (replicationManager != null && checkLease) {
            replicationManager.ensurePrimary(databaseName, replicationState);
        }
    }

    @SneakyThrows
    public void syncWithReplicas() {
        // Requires replication; this only calls ensurePrimary.
        replicationManager.ensurePrimary(databaseName, replicationState);
    }

    public LatencyMetricInstance getWriteSequencer() {
        // The update latency instance, which createDatabase uses for its ack timer.
        return updateLatency;
    }

    @Override
    public ReferenceTracker getStore() {
        // The indexes' own lock table, not lockTable.
        return indexes.getLockTable();
    }

    public void setLastCheckpointTimestamp(long lastCheckpointTimestamp) {
        // The value is also published as a metric.
        this.lastCheckpointTimestamp = lastCheckpointTimestamp;
        LAST_CHECKPOINT_TIMESTAMP_METRIC.set(
                MetricKeys.databaseLabels(databaseName, deviceName),
                lastCheckpointTimestamp);
    }

    public long getLastCheckpointTimestamp() {
        return lastCheckpointTimestamp;
    }

    public boolean hasReplicaSet() {
        // Asks the log stage whether it knows this database name.
        return logStage.contains(databaseName);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    private synchronized void close() throws ErrorResponseException {
        // The log stage closes the log before the indexes close, without removing files.
        if (log != null) {
            logStage.close(log);
            assert log.isClosed() : this;
        }
        closeLog(false);
    }

    /**
     * Flushes the log; a flush error is thrown only after all resources are released.
     */
    @Override
    public void shutdown() throws com.peldavik.foundation.ErrorResponseException {
        // A second shutdown returns at once.
        if (state == DatabaseState.CLOSED) {
            return;
        }
        // CLOSED is set first, so ensureState refuses new work while resources are released.
        setState(DatabaseState.CLOSED);
        cancelRunningTask();
        ErrorResponse flushErrorResponse = null;
        if (log != null) {
            RpcFuture flushFuture = RpcFuture.create();
            logStage.shutdown(log, flushFuture);
            flushErrorResponse = (ErrorResponse) flushFuture.await().error;
            assert log.isClosed() : log;
        }
        closeLog(false);
        releaseResources();
        if (replicationState != null) {
            // replicaBacklog exists exactly when replicationState does, since both are created
            // only with a replication manager.
            replicaBacklog.free();
        }

        if (flushErrorResponse != null) {
            throw new com.peldavik.foundation.ErrorResponseException(flushErrorResponse);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Shutdown complete for database %s.",
                deviceName, databaseName);
    }

    /**
     * Ids are simply 0 to index count minus one.
     */
    @Override
    public int[] getReplicaIds() {
        // Example: three indexes give [0, 1, 2].
        int[] indexIds = new int[indexes.getIndexCount()];
        for (int i = 0; i < indexIds.length; i++) {
            indexIds[i] = i;
        }
        return indexIds;
    }

    public void flushWriteQueue() {
        // Only the read-only counter is bumped; nothing is flushed.
        readOnlyCounter.increment();
    }

    public void setIndexes(IndexedDatabase indexes) {
        // Replaces the indexes directly, without the id reservation and log init of
        // initializeIndexes.
        this.indexes = indexes;
    }

    /**
     * Closes the active log and begins a new one once the epoch change entry, written at
     * logPosition of the log file, is committed.
     */
    public void closeLog(int logPosition) {
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%s) Database %s begins a new log after the epoch change at log position %d",
                deviceName, databaseName, logPosition);
        // logPosition is only used in the log line.
        log.reopenLog();
    }

    /**
     * The checkpointer is suspended while indexes close and resumed even if closing fails.
     */
    private void closeLog(boolean removeFiles) throws ErrorResponseException {
        try {
            checkpointer.abortPendingCheckpoints(databaseName);
            if (indexes != null) {
                indexes.close(removeFiles);
                // Custom indexes are cleared only when indexes existed.
                for (IndexComponent index : customIndexes) {
                    index.clear();
                }
            }
        } finally {
            checkpointer.unlockDatabase(databaseName);
        }
    }

    @Override
    public boolean isOpen() {
        // Without async replication this reports false.
        if (asyncReplicationManager != null) {
            return asyncReplicationManager.isOpen(databaseName);
        }
        return false;
    }

    @Override
    public boolean isClosed() {
        if (asyncReplicationManager != null) {
            return asyncReplicationManager.isClosed(databaseName);
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // Without replication the database counts as ready.
        return replicationManager == null || replicationState.isReady();
    }

    /**
     * Polls until the state matches; the timeout counts only time spent sleeping, and interrupts
     * are ignored.
     */
    public boolean waitForState(DatabaseState state, long timeout, long interval) {
        // Example: timeout 1000 and interval 100 check about ten times; a timeout of 0 still
        // checks once, because the test runs before the first sleep.
        do {
            if (this.state == state) {
                return true;
            }
            long timestamp = Clock.monotonicMillis();
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
            timeout -= Clock.monotonicMillis() - timestamp;
        } while (timeout > 0);
        return false;
    }

    /**
     * Checkpoint snapshots are cached by lsn; a checkpoint still being written yields RETRY rather
     * than a partial load.
     */
    @SneakyThrows
    private IndexedDatabase getCheckpointAt(LogSequenceNumber switchLsn) throws ErrorResponseException {
        if (switchLsn == null) {
            return indexes;
        }
        // Loads run under the cache monitor, so two readers asking for the same lsn load it once.
        synchronized (checkpointCache) {
            IndexedDatabase snapshot = (IndexedDatabase) checkpointCache.get(switchLsn);
            if (snapshot == null) {
                if (checkpointer.hasPendingCheckpoint(databaseName, switchLsn)) {
                    throw new com.peldavik.foundation.ErrorResponseException(
                            RPC.ErrorType.RETRY,
                            "Creation of checkpoint with LSN " + switchLsn + " is not yet completed.");
                }
                snapshot = blockCache.loadCheckpoint(
                        databaseName,
                        switchLsn,
                        replicaFactory);
                checkpointCache.put(switchLsn, snapshot);
            }
            return snapshot;
        }
    }

    private void internalError(com.peldavik.proto.RPC.RPCHeader.ErrorResponse errorResponse) {
        // The error is wrapped in an ErrorResponseException for FatalErrorHandler.
        FatalErrorHandler.handle(new ErrorResponseException(errorResponse));
    }

    public LogSequenceNumber getLsn() throws ErrorResponseException {
        return getLog().getLsn();
    }

    /**
     * NOT_EXISTING reports INITIAL instead of the log's lsn.
     */
    public LogSequenceNumber getCurrentLsnOrMax() {
        if (state == DatabaseState.NOT_EXISTING) {
            return LogSequenceNumber.INITIAL;
        }
        return getLog().getLsn();
    }

    public LogSequenceNumber getEndLsn() {
        return getLog().getEndLsn();
    }

    public LogSequenceNumber getCurrentLsn() throws ErrorResponseException {
        return getLog().getCurrentLsn();
    }

    public LogSequenceNumber getRequestLsn() {
        // Same result as getCurrentLsnOrMax.
        if (state == DatabaseState.NOT_EXISTING) {
            return LogSequenceNumber.INITIAL;
        }
        return getLog().getLsn();
    }

    public void setCurrentLsn(LogSequenceNumber lsn) throws ErrorResponseException {
        // A null lsn becomes INITIAL.
        if (lsn == null) {
            lsn = LogSequenceNumber.INITIAL;
        }
        getLogChecked().setLsn(lsn);
    }

    public ReplicaLogState getLog() {
        return log;
    }

    @SneakyThrows
    public ReplicaLogState getLogChecked() throws ErrorResponseException {
        ReplicaLogState log = getLog();
        if (log.isClosed()) {
            throw new ErrorResponseException(
                    ErrorResponses.ioError("Database log has been closed already: " + this));
        }
        return log;
    }

    public ReplicaSetState getReplicationState() {
        return replicationState;
    }

    private int getEpochNumber() {
        // -1 without replication matches what prepareRead returns, so checkCommit passes for
        // databases without replication.
        return replicationState == null ? -1 : replicationState.getEpoch();
    }

    /** Marks the database as one whose volume keeps snapshots. */
    public void setSnapshotsEnabled(boolean snapshotsEnabled) {
        this.snapshotsEnabled = snapshotsEnabled;
    }

    public void setPartitionMaxAge(int maxAgeSeconds) {
        replicationState.setMaxAge(maxAgeSeconds);
    }

    public long getDeviceId() {
        // -1 without replication.
        return localDeviceId == null ? -1L : localDeviceId.getDeviceId();
    }

    /** Relabels the database as one of the given device (a database imported under another device name). */
    public void setDeviceId(long deviceId) {
        this.deviceName = Long.toString(deviceId);
        // localDeviceId is rebuilt only when replication created one.
        if (localDeviceId != null) {
            localDeviceId = replicaFactory.createReplica(deviceName);
        }
    }

    /** The local replica has caught up with the replica set: it is no longer stale. */
    @Override
    public void finishCatchUp() {
        if (replicationState != null) {
            replicationState.setStale(false);
        }
    }

    /**
     * True unless the local replica is syncing as a backup.
     */
    @Override
    public boolean isInSync() {
        return replicationState == null || replicationState.isNotBackupSyncing();
    }

    private long getTransactionLogSize() throws com.peldavik.foundation.ErrorResponseException {
        // Only the current log file; getSizeBytes adds the checkpoints.
        return getLog().getCurrentFile().getSize();
    }

    @Override
    public String toString() {
        return databaseName + "[d:" + deviceName +
                " " + state + ", log: " + log + ", " + replicationState + "]";
    }

    @Override
    public String describe() {
        return "Sequencer: " + log.describeSequencer();
    }

    public void setReadOnlyFlag(boolean isReadOnly) {
        // The flag is inverted: read-only true stops the log accepting writes.
        log.setAcceptingWrites(!isReadOnly);
    }

    public ReplicaBacklog getReplicaBacklog() {
        return replicaBacklog;
    }

    /** The queue the replication work of this database runs on, one task after the other. */
    @Override
    public ExecutionQueue getExecutionQueue() {
        return log;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public void setSyncTimestamp(long syncTimestamp) {
        this.syncTimestamp = syncTimestamp;
    }

    /**
     * Registers the backup sync or primary reset task running for this database, so that closing
     * or purging the database cancels it.
     */
    public void registerTask(CancellableTask task) throws ErrorResponseException {
        ensureState(DatabaseState.ACTIVE, DatabaseState.NOT_EXISTING);
        // Only one task is tracked; a new registration replaces the reference.
        runningTask = task;
    }

    private void cancelRunningTask() {
        // Copying the volatile field first makes the null check and the cancel act on the same
        // task.
        CancellableTask task = runningTask;
        if (task != null) {
            task.cancel("database " + databaseName + " is closed");
            runningTask = null;
        }
    }

}
