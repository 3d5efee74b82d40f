package com.peldavik.database;

import com.peldavik.constants.TimeConstant;
import com.peldavik.checkpoint.BlockCache;
import com.peldavik.checkpoint.Checkpointer;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.replication.log.LogReplayer;
import com.peldavik.b.f.replica.LogStage;
import com.peldavik.b.f.replica.TransactionLogManager;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicationManager;
import com.peldavik.db.replication.async.AsyncReplicationManager;
import com.peldavik.flease2.LeaseService;
import com.peldavik.database2.DataStore;
import com.peldavik.database.replication.DatabaseInstanceListener;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FailureListener;
import lombok.SneakyThrows;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.proto.DBREPLICATIONServiceSkeleton;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.server.RpcServer;

import java.util.concurrent.TimeUnit;

/**
 * The <code>implementation</code> of a self-contained database system for a device.
 */
public class DatabaseSystem implements DatabaseSystemApi, FailureListener {
    /**
     * Time to wait for the log stages to stop when the database is shut down.
     */
    private static final TimeConstant shutdownTimeout = new TimeConstant("db.shutdownTimeout", 5000, TimeUnit.MILLISECONDS);
    private final LogStage logStage;

    /**
     * The transaction log.
     */
    private final TransactionLogManager logManager;
    /**
     * The checkpointer.
     */
    private final Checkpointer checkpointer;
    /**
     * The data store that can serve incoming requests.
     */
    private final com.peldavik.database2.DatabaseSystem dataStore;
    /**
     * The replication manager, if replication is enabled.
     */
    private final ReplicationManager replication;
    /**
     * The async replication, if replication is enabled.
     */
    private final AsyncReplicationManager asyncReplicationManager;
    /**
     * The log replayer.
     */
    private final LogReplayer logReplayer;
    /**
     * The configuration over the data store.
     */
    private final DatabaseConfig config;
    /**
     * The database (device) id.
     */
    private final String deviceId;
    /**
     * The context that provides functionality for syncing.
     */
    private final ReplicaFactory replicaFactory;
    /**
     * The current state of this database system.
     */
    private DatabaseState state;

    /** Creates a new consolidated database system; this object will serve as a central data access
     * and synchronization point.
     *
     * @param config         the configuration of the data store, including where it should be
     *                       located
     * @param replicaFactory the replica factory passed to the components
     * @param watchdogRegistry the watchdog passed to the replication manager
     */
    protected DatabaseSystem(DatabaseConfig config, ReplicaFactory replicaFactory, WatchdogRegistry watchdogRegistry) {
        // Without RPC server, dispatcher or channel factory these are passed on as null to
        // replication.
        this(config, replicaFactory, null, null, null, watchdogRegistry);
    }

    @SneakyThrows
    protected DatabaseSystem(DatabaseConfig config, ReplicaFactory replicaFactory, RpcServer rpcServer,
                             RpcDispatcher dispatcher, ChannelFactory channelFactory, WatchdogRegistry watchdogRegistry) {
        this.config = config;
        this.replicaFactory = replicaFactory;
        this.deviceId = config.getDeviceId();

        // Block storage
        BlockCache blockCache =
            new BlockCache(config.getCheckpointDir(), deviceId);

        // Initialize transaction log and cache
        this.logManager = new TransactionLogManager(config.getLogDir(), deviceId, this.replicaFactory, config.getFilePrefix());
        this.checkpointer = new Checkpointer(blockCache, deviceId, config.getFilePrefix());

        // Create the consolidated data store operations (but don't start it yet)
        this.dataStore = new com.peldavik.database2.DatabaseSystem(logManager, blockCache, config.getCheckpointDir(), deviceId,
            this.replicaFactory, checkpointer, config.getFilePrefix());

        // ...and a log replayer
        this.logReplayer = new LogReplayer(deviceId, checkpointer);

        // The log stage wraps storage, checkpointer and data store, so it must be built after
        // them.
        logStage = LogStage.create(deviceId, logManager, checkpointer, dataStore, config.getFilePrefix());

        // Create replication (if enabled) but don't start it yet
        this.replication =
            config.isReplicationEnabled() ? new ReplicationManager(deviceId, config.getCheckpointDir(), blockCache,
                checkpointer, dataStore, logManager, logStage, rpcServer, dispatcher, channelFactory, this.replicaFactory,
                config.getFilePrefix(), watchdogRegistry) : null;

        // Replication and heartbeat are both null or both present, decided by the same config
        // flag.
        this.asyncReplicationManager = config.isReplicationEnabled() ? new AsyncReplicationManager(deviceId, blockCache,
            dataStore, this.replicaFactory, config.getFilePrefix()) : null;

        // Cross-initialize callbacks
        logStage.setReplicationTarget(replication);

        this.state = DatabaseState.CREATED;
    }

    @Override
    public void start(DatabaseInstanceListener layoutMismatchType) throws ErrorResponseException {
        // A second start, or a start after shutdown, is rejected; start is not retried after a
        // partial failure because state stays CREATED.
        if (state != DatabaseState.CREATED) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                "database system has already been initialized");
        }
        // Start transaction log
        logManager.start();

        // Start log manager
        logStage.start();

        // Start data store once the log is running
        dataStore.initialize(logStage, replication, asyncReplicationManager, logReplayer, layoutMismatchType);

        // Make sure the cache is started.
        checkpointer.start(logStage, dataStore, replication);

        // Last step to start replication
        if (replication != null) {
            replication.start(this);
        }

        if (asyncReplicationManager != null) {
            asyncReplicationManager.start();
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
            "(d:%s) Database system is running", deviceId);
        // Set only after every component started; a throw earlier leaves the state CREATED.
        state = DatabaseState.RUNNING;
    }

    @Override
    public void shutdown() throws ErrorResponseException {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Stopping database system.", deviceId);
        // Start time lets the final log stop use whatever remains of the shared timeout budget.
        long startTime = System.currentTimeMillis();
        try {
            // Checkpointer and data store failures are logged and skipped so later components
            // still stop.
            checkpointer.shutdown();
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_DEBUG, this, e);
        }
        if (asyncReplicationManager != null) {
            asyncReplicationManager.shutdown();
        }
        if (replication != null) {
            replication.shutdown();
        }
        try {
            dataStore.shutdown();
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_DEBUG, this, e);
        }
        // The log stage may use the full timeout by itself.
        logStage.shutdown(shutdownTimeout.getInMs());

        long endTime = System.currentTimeMillis();
        // Example: timeout 5000 ms with 3200 ms already spent leaves 1800 ms; past the budget it
        // gets 0.
        logManager.shutdown(Math.max(shutdownTimeout.getInMs() - (endTime - startTime), 0));
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Database system was shut down completely.", deviceId);
        // Reached only if no stop call throws; state is not changed on an exception from
        // replication or storage.
        state = DatabaseState.TERMINATED;
    }

    public Checkpointer getCacheManager() {
        return this.checkpointer;
    }
    /**
     * Returns a fully initialized and connected, consolidated data store.
     *
     * @return the consolidated data store operations
     * @throws ErrorResponseException when the database system is not running
     */
    @Override
    public DataStore getStore() throws ErrorResponseException {
        // Accepts INITIALIZED as well as RUNNING.
        checkRunning();
        return this.dataStore;
    }

    /** @return the possibly initialized store, with no state enforcement. Use with care. */
    @Override
    public DataStore peekStore() {
        return dataStore;
    }

    @Override
    public DatabaseConfig getConfig() {
        return config;
    }

    @Override
    public LeaseService getReplicationService() {
        return replication == null ? null : replication.getLeaseService();
    }

    @Override
    public ReplicationManager getReplicationManager() {
        return replication;
    }

    @Override
    public AsyncReplicationManager getHeartbeatService() {
        return asyncReplicationManager;
    }

    @Override
    public boolean isRunning() {
        return state == DatabaseState.RUNNING;
    }

    @Override
    public void onStartup() {
    }

    @Override
    public void onShutdown() {
    }

    /**
     * Get the dbreplication skeleton for this database system.
     *
     * @return {@link DBREPLICATIONServiceSkeleton} of this database system <code>null</code> if the database system
     * is not replicated
     */
    @Override
    public DBREPLICATIONServiceSkeleton getReplicationSkeleton() {
        return replication == null ? null : replication.getReplicationService();
    }

    @Override
    public FleaseService getServiceContext() {
        return replication == null ? null : replication.getLeaseMonitor();
    }

    @Override
    public ReplicaFactory getNetworkContext() {
        return this.replicaFactory;
    }

    @Override
    public void onFailure(Throwable t) {
        Logging.logError(Logging.LEVEL_ERROR, this, t);
        try {
            // Any failure reported by a component tears the whole system down.
            shutdown();
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                "(d:%s) Database system could not be terminated gracefully after an internal failure. Reason: %s", deviceId, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Triggers the replication layer to send pending entries to replicas.
     */
    @Override
    public void flushReplicationQueue() {
        // With replication disabled this field is null and there is nothing to flush.
        if (replication != null) {
            replication.deliverPendingTasks();
        }
    }

    /**
     * Throws unless the database system is initialized or running.
     */
    private void checkRunning() throws ErrorResponseException {
        // Both error states ask the client to retry on another replica right away.
        switch (state) {
            case INITIALIZED:
            case RUNNING:
                return;
            case CREATED:
                throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "database system is not running yet");
            case TERMINATED:
                throw new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY, "database system was already terminated");

        }
    }

    @Override
    public LogStage getMetadataStore() {
        return logStage;
    }
}
