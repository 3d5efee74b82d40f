/*
 * Keeps one Database per name in a concurrent map, built on first lookup by EntryLoader, and hands
 * entries out at rising levels of readiness: peekEntry only creates, prepareEntry also
 * initializes, getEntry starts a checkpoint and waits for it, and getReplicatedEntry adds
 * replica-set checks. The constructor and then initialize must run before use; because
 * checkInitialized tests logStage, lookups fail with RETRY_OTHER_IMMEDIATELY before initialize and
 * again after shutdown. Steps that need the ReplicationManager are skipped when none was supplied.
 * Status changes reported back keep a database count metric current.
 */
package com.peldavik.database2;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.replication.DatabaseInstanceListener;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.replication.log.LogReplayer;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.log.replica.DatabaseListener;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaStateListener;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.db.replication.async.AsyncReplicationManager;
import com.peldavik.db.replication.async.StreamMonitor;
import com.peldavik.db.replication.async.CheckpointWriter;
import com.peldavik.db.replication.async.CheckpointPolicy;
import com.peldavik.db.replication.async.MirrorTarget;
import com.peldavik.db.replication.async.DatabaseStreamListener;
import com.peldavik.db.replication.async.ReplicationSubscription;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Outcome;
import com.peldavik.foundation.concurrent.RpcFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge3;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DatabaseSystem implements DatabaseAccess, DataStore, DatabaseListener {
    /**
     * Upper bound for waiting on a primary when a database is created, registered under its own
     * name with a 5-second default.
     */
    private static final TimeConstant createPrimaryTimeout = new TimeConstant("db.dbCreatePrimaryTimeout", 5L, TimeUnit.SECONDS);

    /**
     * Loaded entries by database name; these may be in the NOT_EXISTING, PURGING or DELETED state,
     * which the accessors filter out.
     */
    private final Map<String,Database> entries;
    final TransactionLogManager logManager;
    final BlockCache blockCache;
    final Checkpointer checkpointer;
    /**
     * Names currently counted in databaseCountMetric, so each name adds to the count at most once.
     */
    private final Set<String> registeredNames;
    final ScheduledExecutorService executor;
    final String deviceId;
    /**
     * Set by initialize and cleared by shutdown; its presence is what checkInitialized tests.
     */
    LogStage logStage;

    ReplicationManager replication;
    AsyncReplicationManager asyncReplicationManager;
    LogReplayer logReplayer;
    final ReplicaFactory replicaFactory;
    /**
     * Set once getAllDatabases has loaded the listed databases; it plays no part in the readiness
     * test in checkInitialized.
     */
    private boolean initialized;
    DatabaseInstanceListener deviceManager;

    public DatabaseSystem(TransactionLogManager logManager, BlockCache blockCache, String device, String deviceId,
                          ReplicaFactory replicaFactory, Checkpointer checkpointer, String namePrefix) {
        this.deviceId = deviceId;
        this.replicaFactory = replicaFactory;
        this.logManager = logManager;
        this.blockCache = blockCache;
        this.checkpointer = checkpointer;
        entries = Maps.newConcurrentMap();
        registeredNames = Sets.newConcurrentHashSet();
        initialized = false;
        // One worker thread whose uncaught exceptions go to the fatal error handler; with the
        // prefix "d1-" the thread is named "d1-Dbexec-0".
        executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                .setNameFormat(namePrefix + "Dbexec-%d").build());
    }

    /**
     * Supplies the collaborators the constructor lacks; until this runs with a non-null stage,
     * every lookup or creation fails in checkInitialized.
     */
    public void initialize(LogStage stage, ReplicationManager replication, AsyncReplicationManager asyncReplicationManager, LogReplayer logReplayer, DatabaseInstanceListener deviceManager) {
        this.logStage = stage;
        this.replication = replication;
        this.asyncReplicationManager = asyncReplicationManager;
        this.logReplayer = logReplayer;
        this.deviceManager = deviceManager;
    }

    /**
     * Gets the database for the given target, checked against its replica set. If the database does not exist,
     * is being purged or has been deleted, an exception is thrown. Use {@link #getEntry(String)} for arbitrary databases.
     *
     * @throws ErrorResponseException
     *             if the database does not exist.
     */
    @Override
    @SneakyThrows
    public ReplicaManager getDatabase(String target) {
        Database db = getReplicatedEntry(target);
        // Entries can sit in the map in a non-existing, purging or deleted state, so those states
        // count as absent.
        switch (db.getState()) {
        case NOT_EXISTING:
        case PURGING:
        case DELETED:
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET, "database '" + target + "' not found");

        default:
            return db;
        }
    }

    /**
     * Like {@link #getDatabase(String)}, but without checking the replica set.
     */
    @Override
    @SneakyThrows
    public ReplicaManager getAvailableDatabase(String target) {
        Database db = getEntry(target);
        switch (db.getState()) {
            case NOT_EXISTING:
            case PURGING:
            case DELETED:
                throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET, "database '" + target + "' not found");
            default:
                return db;
        }
    }

    @Override
    @SneakyThrows
    public ReplicaManager findDatabase(String target) {
        // Same filter as getDatabase but answers null; getEntry can still throw if the system is
        // not ready or the checkpoint fails.
        Database db = getEntry(target);
        switch (db.getState()) {
        case NOT_EXISTING:
        case DELETED:
        case PURGING:
            return null;
        default:
            return db;
        }
    }

    @Override
    public Collection<String> getDatabaseNames() {
        // Names come from the log manager, so they include databases not yet loaded into the map.
        return Arrays.asList(logManager.listDatabases());
    }

    @Override
    public synchronized void markInitialized() {
        initialized = true;
    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public synchronized void resetInitialized() {
        initialized = false;
    }

    @Override
    public synchronized Map<String, ReplicaManager> getAllDatabases() {
        // The first call loads every database the log manager lists, one at a time; a database
        // that fails is logged and skipped so the others still load.
        if (!initialized) {
            String[] dbnames = logManager.listDatabases();
            if (dbnames == null || dbnames.length == 0) {
                Logging.logMessage(Logging.LEVEL_DEBUG,this, "(d:%s) no databases found", deviceId);
            } else {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Initializing %d databases sequentially", deviceId, dbnames.length);
                for (String name : dbnames) {
                    try {
                        getEntry(name);
                    } catch (ErrorResponseException ex) {
                        Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) could not initialize database %s because of an error: %s", deviceId, name, ex.getMessage());
                    }
                }
                // Only set when at least one name was listed, so with no databases the listing is
                // tried again on the next call.
                initialized = true;
            }
        }

        // Returns a fresh map, so later changes to the entries are not reflected in it; it filters
        // on the same three states as getDatabase.
        Map<String, ReplicaManager> ret = Maps.newHashMap();
        for (Map.Entry<String, Database> e : entries.entrySet()) {
            DatabaseState state = e.getValue().getState();
            if (state != DatabaseState.NOT_EXISTING && state != DatabaseState.PURGING && state != DatabaseState.DELETED) {
                ret.put(e.getKey(), e.getValue());
            }
        }

        return ret;
    }

    @SneakyThrows
    public Database getEntry(String name) throws ErrorResponseException {
        checkInitialized();

        // One-element array passed to EntryLoader so it can report whether it built a new entry;
        // the answer is read back as created[0].
        boolean[] created = new boolean[] { false };
        Database entry = computeEntry(name, created);

        // New or still-instantiated entries get their checkpoint started, and the calling thread
        // blocks until the future completes; an error outcome becomes an ErrorResponseException.
        if (created[0] || entry.getState() == DatabaseState.INSTANTIATED) {
            // the entry has just been created or has not been initialized yet
            RpcFuture lifeCycle = RpcFuture.create();
            entry.startCheckpointIfInitialized(lifeCycle);

            Outcome result = lifeCycle.await();
            if (result.error != null)
                throw new ErrorResponseException((RPC.RPCHeader.ErrorResponse) result.error);
        }

        return entry;
    }

    @SneakyThrows
    public Database getReplicatedEntry(String name) {
        Database db = getEntry(name);
        // Without replication, or without a known replica set, the entry is returned as getEntry
        // left it.
        if (replication != null) {
            ReplicaSet replicaSet = replication.getReplicaSet(name);
            if (replicaSet != null) {
                // ensureState receives the five states allowed at this point, NOT_EXISTING among
                // them.
                db.ensureState(DatabaseState.INSTANTIATED,
                        DatabaseState.INITIALIZING,
                        DatabaseState.ACTIVE,
                        DatabaseState.NOT_EXISTING,
                        DatabaseState.RESETTING);
                if (!replicaSet.contains(replication.getLocalDevice())) {
                    throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                            "Local device " + deviceId + " for database " + name + " is not contained in the replica set: " + replicaSet);
                }
                // Flushed only after the local device is confirmed to be a member of the replica
                // set.
                db.flush();
            }
        }
        return db;
    }

    /** Get the database entry, prepare when returning if a prepare() is necessary to recover the entry. */
    public Database prepareEntry(String name) throws ErrorResponseException {
        checkInitialized();

        boolean[] created = new boolean[] { false };
        Database entry = computeEntry(name, created);

        // Unlike getEntry, this initializes directly and does not wait for a checkpoint.
        if (created[0] || entry.getState() == DatabaseState.INSTANTIATED) {
            entry.initializeIfInstantiated();
        }

        return entry;
    }

    /**
     * Returns the entry, creating it if needed, without initializing or preparing it.
     */
    public Database peekEntry(String name) {
        // Passes no created holder, and no lifecycle step runs here whether or not the entry is
        // new.
        return computeEntry(name, null);
    }

    private Database computeEntry(String name, boolean[] created) {
        checkInitialized();
        return entries.computeIfAbsent(name, new EntryLoader(this, created));
    }

    @Override
    public ReplicaManager createDatabase(String target, IndexRecord2... preAllocate) {
        // A plain database goes through the replicated path with no replica set and no initial
        // replica states.
        return createReplicatedDatabase(target, null, Collections.<RPC.ReplicaStatus>emptyList(), preAllocate);
    }

    @Override
    @SneakyThrows
    public ReplicaManager createReplicatedDatabase(String target, ReplicaSet replicaSet,
                                                   List<RPC.ReplicaStatus> initialStates,
                                                   IndexRecord2... preAllocate) {
        checkInitialized();

        // A replica set handed in for a new database must carry version 1.
        assert replicaSet == null || replicaSet.getVersion() == 1L : replicaSet;

        // The request still goes ahead, just without replication.
        if (replicaSet != null && replication == null) {
            // Creating a replicated database on a non-replicated database system
            Logging.logMessage(Logging.LEVEL_WARN, this, "(d:%s) Trying to create a replicated database on a non-replicated database system; database '%s' will not be replicated!", deviceId, target);
        }

        validateInitialReplicaSet(target, replicaSet);

        // Create the entry in the system, then set up the replica.
        Database entry = getEntry(target);
        // getEntry runs first so the entry exists and has finished its checkpoint before
        // createDatabase sets up the data and the replica.
        entry.createDatabase(replicaSet, initialStates, preAllocate);
        return entry;
    }

    @Override
    @SneakyThrows
    public void recoverEntry(String target) {
        checkInitialized();

        // Goes through getReplicatedEntry so the replica-set checks apply before the entry is
        // reinitialized from the log.
        Database entry = getReplicatedEntry(target);
        entry.reinitializeFromLog();
    }

    @Override
    public boolean deleteDatabase(String target) throws ErrorResponseException {
        checkInitialized();

        // Only entries already loaded are considered; a name that was never looked up returns
        // false without consulting the log manager.
        Database entry = entries.get(target);
        if (entry == null) {
            return false;
        }

        entry.deleteDatabase();
        // Blocks until the entry reaches DELETED, with no practical time bound.
        entry.waitForState(DatabaseState.DELETED, Long.MAX_VALUE, 10);

        return true;
    }

    @Override
    public void setErrorResponse(String target, boolean result, RPC.RPCHeader.ErrorResponse response) {
        // Write errors for databases that are not in the map are dropped.
        Database db = entries.get(target);
        if (db != null) {
            db.handleWriteError(result, response);
        }
    }

    @Override
    public void startReplication(String localDev, DatabaseStreamListener options, CheckpointPolicy sourceRg,
                          MirrorTarget retry, CheckpointWriter consistency, StreamMonitor handler) {
        // Loads and validates the database first, throwing if it is unknown or the local device is
        // outside its replica set, before any subscription is built.
        getReplicatedEntry(localDev);
        ReplicationSubscription sub = new ReplicationSubscription(deviceId, replicaFactory, localDev, consistency,
                retry, options, sourceRg, this,
                asyncReplicationManager.getReplicationRunner(), asyncReplicationManager.getStreamRegistry(),
                asyncReplicationManager.getPullSource(), handler);
        asyncReplicationManager.addSubscription(localDev, sub);
    }

    @Override
    public void setPaused(String localDev, boolean paused) {
        // Resets the per-database no-logs gauge, labelled db=<name>, to 0 before the subscription
        // is removed; recordAccess sets it back to 1.
        noLogsMetric.set("db=" + localDev, 0.0);
        asyncReplicationManager.removeSubscription(localDev, paused);
    }

    public void shutdown() throws ErrorResponseException {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Shutting down database system with %d database replicas", deviceId, entries.size());

        // Cleared first so checkInitialized rejects new lookups while the entries are shutting
        // down.
        logStage = null;

        for (ReplicaManager m : entries.values()) {
            m.shutdown();
        }

        // Stops the executor from accepting tasks without waiting for queued ones to finish.
        executor.shutdown();

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Shutdown of database system done", deviceId);
    }

    @Override
    public void onStatusChanged(String localDev, DatabaseState state) {
        // keep the database count metric in line with the set of existing databases
        if (state == DatabaseState.NOT_EXISTING || state == DatabaseState.DELETED) {
            // Set membership keeps the count exact: INITIALIZING and then ACTIVE for one name adds
            // 1 only once, a later DELETED removes it, and a second DELETED changes nothing.
            if (registeredNames.remove(localDev)) {
                databaseCountMetric.decrement();
            }
        } else {
            if (registeredNames.add(localDev)) {
                databaseCountMetric.increment();
            }
        }
    }

    @Override
    public void forwardEvent(String localDev, com.peldavik.db.replication.DatabaseListener event) {
        // Listener forwarding, like the two methods below, does nothing when replication is not
        // configured.
        if (replication != null) {
            replication.addDatabaseListener(localDev, event);
        }
    }

    @Override
    public void addReplicaStateListener(String localDev, ReplicaStateListener listener) {
        if (replication != null) {
            replication.registerListener(localDev, listener);
        }
    }

    @Override
    public void removeReplicaStateListener(String localDev, ReplicaStateListener listener) {
        if (replication != null) {
            replication.unregisterListener(localDev, listener);
        }
    }

    public BlockCache getCache() {
        return blockCache;
    }

    @SneakyThrows
    private void checkInitialized() {
        // logStage doubles as the readiness flag, being null before initialize and after shutdown.
        if (logStage == null) {
            throw new ErrorResponseException(ErrorType.RETRY_OTHER_IMMEDIATELY, "(d:" + deviceId + ") database system not yet initialized or has been shut down");
        }
    }

    public void recordAccess(String localDev) {
        noLogsMetric.set("db=" + localDev, 1.0);
    }

    /** Verify that the local replica is contained in the initial replica set (if given at all),
     * then wait for a primary.
     */
    @SneakyThrows
    private void validateInitialReplicaSet(String target, ReplicaSet replicaSet) {
        if (replication == null) {
            // only check replicaSet in replicated system
            return;
        }

        // A given replica set that leaves out the local device is rejected as an invalid argument.
        if (replicaSet != null && !replicaSet.contains(replication.getLocalDevice())) {
            throw new ErrorResponseException(ErrorType.INVALID_ARGUMENTS,
                "Initial replica set " + replicaSet + " must contain local device " + replication.getLocalDevice());
        }

        // The replica set is registered with version 0, not the version 1 the caller passed.
        if (!replication.isManaged(target)
                && replicaSet != null) {
            // set the initial replica set if the database is not yet replicated
            replication.setReplicaSet(target, new ReplicaSet(replicaSet.getReplicas(), 0L));
        }

        // Waits up to the timeout, 5000 ms by default; a true result is what logs the no-primary
        // warning, and creation carries on either way.
        if (replication.waitForPrimary(target, (int) createPrimaryTimeout.getInMs())) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Newly created database %s could not detect or elect a primary within %d milliseconds.",
                    target, createPrimaryTimeout.getInMs());
        }
    }

    public LogSequenceNumber getLastProcessedLsn(String target) {
        try {
            Database entry = entries.get(target);
            // Unloaded databases and lookup errors both yield LogSequenceNumber.ZERO.
            if (entry == null) return LogSequenceNumber.ZERO;
            return entry.getCurrentLsn();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Could not get get last processed source LSN for database %s: %s", target, e);
        }
        return LogSequenceNumber.ZERO;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    private static final String dbKeyPrefix = "db=";
    /**
     * Static, so one count and one gauge are shared by every DatabaseSystem in the JVM.
     */
    private static final Gauge3 databaseCountMetric
            = new Gauge3("/db/database_count", MetricDescription.Unit.NO_UNIT, "Number of existing and initialized databases");
    private static final Metric noLogsMetric = new Metric("/async_replication/db/no_logs_available", MetricDescription.Unit.NO_UNIT,
            "Async. replicated database can no longer fetch logs from source");

    /**
     * Applies the test overrides of the log stage, the log manager and both replication managers
     * through their static hooks.
     */
    public static void initializeClasses() {
        LogStage.setTestConstants();
        TransactionLogManager.limitWritePoolForTests();
        ReplicationManager.overrideConstantsForTests();
        AsyncReplicationManager.useSingleThreadsForTests();
    }
}
