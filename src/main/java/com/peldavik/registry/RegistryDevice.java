/*
 * Runs the registry database on one storage device and moves it between online and offline. The
 * constructor creates the storage, log and checkpoint directories and derives a device-specific
 * DatabaseConfig. bootstrap creates a new single-replica registry database on a device that has
 * none. goOnline creates and starts the database system, registers it with the replica status
 * store and the database registry, and finds the existing registry database by name. goOffline
 * removes those registrations and shuts the system down. The online flag, the database reference
 * and dbName are the state that checkOnline, awaitPrimary and the accessors read.
 */
package com.peldavik.registry;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.LEVEL_WARN;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.database.DatabaseRegistry;
import com.peldavik.common.device.ManagedDevice;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseFactory;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.flease.FleaseService;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ContextScope;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.health.DeviceCapacityUpdater;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.server.RpcServer;
import com.peldavik.util.FileUtils;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** Representation and runtime data of a registry device. */
public class RegistryDevice implements ManagedDevice {
    /**
     * Both the exact name "dirdb" and any name starting with "registry-db-" count as a registry
     * database in bootstrap and findRegistryDbName.
     */
    public static final String DIR_DB_NAME = "dirdb";
    public static final String REGISTRY_DB_PREFIX = "registry-db-";
    /**
     * Default bound of 60 seconds for awaitPrimary, which is 60000 ms after conversion.
     */
    private static final TimeConstant waitForPrimaryTimeout =
            new TimeConstant("registry.waitForPrimaryTimeout", 60L, TimeUnit.SECONDS);
    /**
     * Defaults to false, so purgeRemoteReplicas does nothing unless this constant is switched on
     * in the configuration.
     */
    private static final BooleanConstant removeRemoteReplicasFlag =
            new BooleanConstant("registry.removeRemoteReplicas", false);
    private static final String LOG_DIR = "log/";
    private static final String CHECKPOINT_DIR = "chkpt/";

    private final DeviceTarget device;
    private final ReplicaFactory replicaFactory;
    private final DatabaseConfig databaseConfig;
    private final RpcServer rpcService;
    private final RpcDispatcher rpcServiceConfig;
    private final ChannelFactory channelFactory;
    private final DeviceCapacityUpdater deviceStorage;
    private final DatabaseRegistry databaseRegistry;
    private final WatchdogRegistry watchdogRegistry;
    /**
     * true between {@link #bootstrap} or {@link #goOnline} and {@link #goOffline}. Note that it can
     * be 'true' even if no replica database exists!
     */
    private boolean online;
    /**
     * Non-null only between bootstrap or goOnline and goOffline; goOffline sets it back to null.
     */
    private DatabaseSystemApi database;
    private final ReplicaStatus registryDbStore;
    /** null if no local database exists */
    private String dbName;

    public RegistryDevice(
            DeviceTarget device,
            DatabaseConfig config,
            File devDir,
            ReplicaStatus registryDbStore,
            RpcServer rpcService,
            RpcDispatcher rpcServiceConfig,
            ChannelFactory channelFactory,
            DatabaseRegistry databaseRegistry,
            WatchdogRegistry watchdogRegistry) {
        // prepareConfig creates the directories before the config is built. The builder then sets
        // the same log and checkpoint directories again from devDir, adds the device id as a
        // decimal string, and prefixes files with the RPC service name, for example "registry-"
        // for a service named "registry".
        final DatabaseConfig myDbConfig = prepareConfig(config, devDir);
        databaseConfig =
                myDbConfig
                        .toBuilder()
                        .setDeviceId(Long.toString(device.getDeviceId()))
                        .setLogDir(new File(devDir, "log").getAbsolutePath())
                        .setCheckpointDir(new File(devDir, "chkpt").getAbsolutePath())
                        .setFilePrefix(rpcService.getName() + "-")
                        .build();
        this.registryDbStore = registryDbStore;
        this.device = device;
        this.rpcService = rpcService;
        this.rpcServiceConfig = rpcServiceConfig;
        this.channelFactory = channelFactory;

        this.databaseRegistry = databaseRegistry;
        this.watchdogRegistry = watchdogRegistry;

        this.replicaFactory = new ReplicaFactory("dir_device" + ":");
        this.deviceStorage = new DeviceCapacityUpdater(devDir.getAbsolutePath(), device.getDeviceId());

        // The logged config is the prepared one, without the device id and file prefix added
        // above.
        logMessage(
                LEVEL_INFO,
                this,
                "Setting up device %s on %s, database config is %s",
                device,
                devDir.getAbsolutePath(),
                myDbConfig.toString());
    }

    /**
     * Helper method for all DB calls to ensure device is available and DB is ready.
     *
     * @throws ErrorResponseException if temporarily unavailable device
     */
    public void checkOnline() throws ErrorResponseException {
        // Both failures raise RETRY_OTHER_IMMEDIATELY rather than a permanent error type.
        if (!online) {
            throw new ErrorResponseException(
                    ErrorType.RETRY_OTHER_IMMEDIATELY, "Registry device is currently offline.");
        }
        // Being online does not by itself mean a database name exists, because goOnline goes
        // online even when none is found; callers must reach this only on a device that has a
        // registry database.
        assert dbName != null;
        ReplicaManager dbReplica = database.getStore().getDatabase(dbName);
        if (dbReplica == null) {
            throw new ErrorResponseException(
                    ErrorType.RETRY_OTHER_IMMEDIATELY, "Registry database unavailable.");
        }
        // initialize runs on every check, not only the first one.
        dbReplica.initialize();
    }

    @Override
    public void start() {
        // deviceStorage runs from start to shutdown, independent of going online or offline.
        deviceStorage.start();
    }

    @Override
    public void shutdown() {
        deviceStorage.shutdown();
    }

    public void bootstrap(String qns_id) throws ErrorResponseException {
        // Valid only on a device that has not yet been brought up in this instance, with no
        // database system and no name.
        assert dbName == null;
        assert database == null;
        database =
                DatabaseFactory.create(
                        databaseConfig,
                        replicaFactory,
                        rpcService,
                        rpcServiceConfig,
                        channelFactory,
                        watchdogRegistry);
        // The database system is started inside an execution scope entered with priority -3;
        // try-with-resources closes the scope as soon as start returns.
        try (ContextScope scope =
                ExecutionContext.enterWithPriority(-3)) {
            database.start(registryDbStore);
        }
        // Any existing registry database, matched by exact name or by prefix, makes bootstrap fail
        // with IO_ERROR, so an already initialized device is not overwritten.
        for (String name : database.getStore().getAllDatabases().keySet()) {
            if (name.equals(DIR_DB_NAME) || name.startsWith(REGISTRY_DB_PREFIX)) {
                throw new ErrorResponseException(
                        ErrorType.IO_ERROR, "Bootstrap device has already been initialized");
            }
        }

        ErrorResponses.checkArgument(
                dbName == null, "Unexpected registry database name: %s", dbName);
        // For qns_id "abc" the database is named "registry-db-abc".
        dbName = REGISTRY_DB_PREFIX + qns_id;
        // A one-member set holding the local device with size 1, so this replica can act alone
        // without waiting for peers.
        final ReplicaSet replicaSet =
                new ReplicaSet(
                        replicaFactory,
                        Collections.singletonList(Long.toString(device.getDeviceId())),
                        1);
        database
                .getStore()
                .createReplicatedDatabase(
                        dbName,
                        replicaSet,
                        Collections.emptyList());
        // Unlike goOnline, bootstrap does not register the database with registryDbStore or
        // databaseRegistry.
        online = true;
    }

    @Override
    public void goOnline() throws ErrorResponseException {
        // Repeated calls while online return immediately.
        if (online) {
            // already online
            return;
        }
        assert database == null;
        database =
                DatabaseFactory.create(
                        databaseConfig, replicaFactory, rpcService, rpcServiceConfig, channelFactory,
                        watchdogRegistry);
        // Both registrations happen before the database system is started, and goOffline removes
        // them in the reverse order.
        registryDbStore.registerLocalReplica(device.getDeviceId(), database);
        databaseRegistry.register(getDeviceId(), database);
        try (ContextScope scope =
                ExecutionContext.enterWithPriority(-3)) {
            database.start(registryDbStore);
        }

        // Initialize database name
        if (dbName == null) {
            dbName = findRegistryDbName(database);
        }
        // With no registry database, or an ambiguous one, the device still goes online with dbName
        // left null, and hasDatabase then reports false.
        if (dbName == null) {
            // no registry database found
            logMessage(
                    LEVEL_INFO,
                    this,
                    "No Registry database replica found on Registry Device %s",
                    device);
            online = true;
            return;
        }

        online = true;
        logMessage(
                LEVEL_INFO, this, "Registry replica on device %s is now ONLINE", device);
    }

    @Override
    public void goOffline() throws ErrorResponseException {
        // Going offline twice does nothing; the assert checks that an offline device holds no
        // database system.
        if (!online) {
            assert database == null;
            return;
        }
        databaseRegistry.unregister(getDeviceId());
        registryDbStore.unregisterLocalReplica(device.getDeviceId(), database.getStore());
        database.shutdown();
        database = null;
        // dbName is not cleared, so the next goOnline reuses it.
        online = false;
    }

    private long getDeviceId() {
        // Parses the device's string form as a decimal long; Long.parseLong throws
        // NumberFormatException if that form is not numeric.
        return Long.parseLong(device.toString());
    }

    @Override
    public DeviceTarget getDevice() {
        return device;
    }

    public FleaseService getRegistryDb() {
        // Valid only while online; database is null after goOffline.
        return database.getServiceContext();
    }

    public void purgeRemoteReplicas() throws ErrorResponseException {
        // The flag is read on every call; when it is off, nothing happens.
        if (removeRemoteReplicasFlag.get()) {
            final ReplicaManager replica =
                    (ReplicaManager) database.getStore().getAllDatabases().get(getDbName());
            // The replica is looked up under the current dbName and cast to ReplicaManager; a null
            // replica set leaves everything unchanged.
            ReplicaSet set = replica.getReplicaSet(false);
            if (set != null) {
                // found a replica set in the DB
                logMessage(
                        LEVEL_INFO,
                        this,
                        "Found 'constants.%s=true' in the configuration. All remote replicas will now "
                                + "be removed from the local replica set in order to ensure that the registry can "
                                + "start up properly.",
                        removeRemoteReplicasFlag.getName());
                for (DeviceId id : set.getReplicas()) {
                    // Replicas are compared by string form, so every member except the local
                    // device is removed; with devices 1, 2 and 3 on device 1, replicas 2 and 3 are
                    // removed.
                    if (!id.toString().equals(device.toString())) {
                        logMessage(
                                LEVEL_INFO,
                                this,
                                "Removing replica %s from local replica set.",
                                id);
                        replica.removeReplica(id.toString(), true);
                    }
                }
                logMessage(
                        LEVEL_INFO,
                        this,
                        "Local replica set after purging all remote replicas: %s",
                        replica.getReplicaSet(false));
                // This warning is logged on every call while the constant stays enabled, because
                // the class keeps no record that the purge already ran.
                logMessage(
                        LEVEL_WARN,
                        this,
                        "IMPORTANT: Please remove the line 'constants.%s=true' from your configuration now!",
                        removeRemoteReplicasFlag.getName());
            }
        }
    }

    public boolean isRunning() {
        // Reports only the replicationEnabled setting of the config, not whether the device is
        // online.
        return this.databaseConfig.isReplicationEnabled();
    }

    /** Wait until initial primary is detected or elected. */
    void awaitPrimary() {
        assert online;
        try {
            ReplicaManager replica = database.getStore().getDatabase(getDbName());
            if (replica != null) {
                logMessage(LEVEL_INFO, this, "Waiting for initial primary replica");
                // The timeout is narrowed to int, which gives 60000 for the 60-second default. A
                // true result is treated as the case where no primary was found in time and is
                // logged as a warning; false is treated as success.
                if (replica.isSupported((int) waitForPrimaryTimeout.getInMs())) {
                    logMessage(
                            LEVEL_WARN,
                            this,
                            "Local registry could not detect or elect a primary replica within %d milliseconds.",
                            waitForPrimaryTimeout.getInMs());
                } else {
                    logMessage(
                            LEVEL_INFO,
                            this,
                            "Detected or elected initial primary replica.");
                }
            } else {
                logMessage(LEVEL_INFO, this, "No local database replica was found");
            }
        } catch (ErrorResponseException ex) {
            if (Logging.isInfo()) {
                logMessage(LEVEL_INFO, this, "did not become primary (%s)", ex);
            }
        }
    }

    /** @return <code>true</code> if the directory could be created or already existed */
    private static boolean ensureDirectory(File directory, String contextName) {
        // mkdirs also creates missing parent directories; an existing path counts as success
        // without any further check.
        if (!directory.exists() && !directory.mkdirs()) {
            logMessage(
                    LEVEL_WARN,
                    RegistryDevice.class,
                    "Couldn't setup registry %s %s.",
                    contextName,
                    directory.getAbsolutePath());
            // A failure is logged, not thrown.
            return false;
        }
        return true;
    }

    private static void applyPermissions(File file, int permissions) {
        try {
            // Permission failures are logged and ignored.
            FileUtils.setPermissions(file.toPath(), permissions);
        } catch (Exception ex) {
            logMessage(
                    LEVEL_WARN,
                    RegistryDevice.class,
                    "Couldn't apply permissions 0%o to %s: %s",
                    permissions,
                    file,
                    ex);
        }
    }

    private static DatabaseConfig prepareConfig(DatabaseConfig config, File storageRootDir) {
        if (ensureDirectory(storageRootDir, "storage root directory")) {
            // 0700 is octal, meaning read, write and execute for the owner only; it is applied
            // only when the root directory exists or was just created.
            applyPermissions(storageRootDir, 0700);
        }

        // set up log dir manually
        final File logDir = new File(storageRootDir, LOG_DIR);
        // The results for the log and checkpoint directories are ignored; a failure only logs a
        // warning.
        ensureDirectory(logDir, "log directory");
        // set up checkpoint dir manually
        final File checkpointDir = new File(storageRootDir, CHECKPOINT_DIR);
        ensureDirectory(checkpointDir, "checkpoint directory");

        return config.toBuilder()
                .setLogDir(logDir.getAbsolutePath())
                .setCheckpointDir(checkpointDir.getAbsolutePath())
                .build();
    }

    boolean hasDatabase() {
        return dbName != null;
    }

    public DatabaseSystemApi getReplica() {
        return this.database;
    }

    public DataStore getDatabaseState() {
        try {
            // Reads the field once, so the null check and getStore use the same reference; returns
            // null when offline or when getStore throws.
            DatabaseSystemApi localCopyOfDatabase = this.database;
            if (localCopyOfDatabase == null) {
                return null;
            }
            return localCopyOfDatabase.getStore();
        } catch (ErrorResponseException ex) {
            // ignore
        }
        return null;
    }

    public String getDbName() {
        return this.dbName;
    }

    /**
     * Create a new unreplicated database for this device.
     *
     * @return the newly created database system API
     */
    public DatabaseSystemApi createUnreplicatedDatabase()
            throws ErrorResponseException {
        logMessage(
                LEVEL_INFO,
                this,
                "Initializing unreplicated database on local device %d to retrieve superuser "
                        + "mail addresses (best-effort).",
                device.getDeviceId());
        // A separate database system with replication turned off and no RPC server, dispatcher or
        // channel factory. It is not stored on the device, so goOffline does not shut it down.
        final DatabaseSystemApi
                unreplDb =
                DatabaseFactory.create(
                        databaseConfig.toBuilder().setReplicationEnabled(false).build(),
                        replicaFactory,
                        null /* no RPC service */,
                        null /* no RPC service config */,
                        null /* no channel factory */,
                        watchdogRegistry);
        // Started without a replica status store.
        unreplDb.start(null);
        return unreplDb;
    }

    public static String findRegistryDbName(DatabaseSystemApi db)
            throws ErrorResponseException {
        String dbName = null;
        // Returns the single matching name, or null when there is none or more than one. For
        // databases "foo" and "registry-db-x" it returns "registry-db-x"; for "dirdb" plus
        // "registry-db-x" it logs an error and returns null.
        for (String name : db.getStore().getAllDatabases().keySet()) {
            if (name.equals(DIR_DB_NAME) || name.startsWith(REGISTRY_DB_PREFIX)) {
                if (dbName == null) {
                    dbName = name;
                } else {
                    logMessage(
                            LEVEL_ERROR,
                            RegistryDevice.class,
                            "Found another registry database %s, already found database %s before",
                            name,
                            dbName);
                    // Returning on the second match gives the caller no name instead of picking
                    // one of the two.
                    return null;
                }
            }
        }
        return dbName;
    }
}
