/*
 * Ties one metadata device to a database system. The constructor prepares the log and checkpoint
 * directories and a per-device database config. goOnline creates the database and hands it to the
 * volume manager and the database registry, and goOffline withdraws it in reverse order and shuts
 * it down. Both transitions are synchronized and do nothing when already in the target state.
 */
package com.peldavik.metadata;

import static com.peldavik.foundation.logging.Logging.LEVEL_ERROR;
import static com.peldavik.foundation.logging.Logging.LEVEL_INFO;
import static com.peldavik.foundation.logging.Logging.logMessage;

import com.peldavik.common.device.ManagedDevice;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.database.DatabaseFactory;
import com.peldavik.database.DatabaseRegistry;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.pbrpc.ping.RpcDispatcher;
import com.peldavik.health.DeviceCapacityUpdater;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.server.RpcServer;

import java.io.File;

/**
 * A metadata device of this service: holds the database system of the volume replicas on the
 * device (log and checkpoints under the device's metadata directory). Started, the database is
 * created and handed to the volume manager and the database registry; the service starts it (the
 * volume manager's device initialization) once the registry reports the device online.
 */
public class MetadataDeviceHandler implements ManagedDevice {
    private static final String LOG_DIR = "log";
    private static final String CHECKPOINT_DIR = "chkpt";

    private final DeviceTarget device;
    private final VolumeManager volumeManager;
    private final DatabaseRegistry databaseRegistry;
    private final DatabaseConfig databaseConfig;
    private final RpcServer rpcServer;
    private final RpcDispatcher rpcDispatcher;
    private final ChannelFactory channelFactory;
    private final WatchdogRegistry watchdogRegistry;
    private final ReplicaFactory deviceNames;
    private final DeviceCapacityUpdater capacityUpdater;
    /**
     * Written only inside the synchronized goOnline and goOffline, read without a lock by
     * getDatabase.
     */
    private volatile DatabaseSystemApi database;

    public MetadataDeviceHandler(DeviceTarget device, VolumeManager volumeManager, DatabaseRegistry databaseRegistry,
            DatabaseConfig config, File metadataRootDir, RpcServer rpcServer, RpcDispatcher rpcDispatcher,
            ChannelFactory channelFactory, WatchdogRegistry watchdogRegistry) {
        this.device = device;
        this.volumeManager = volumeManager;
        this.databaseRegistry = databaseRegistry;
        this.rpcServer = rpcServer;
        this.rpcDispatcher = rpcDispatcher;
        this.channelFactory = channelFactory;
        this.watchdogRegistry = watchdogRegistry;
        File logDir = new File(metadataRootDir, LOG_DIR);
        File checkpointDir = new File(metadataRootDir, CHECKPOINT_DIR);
        // && binds tighter than ||, so the error is logged when either directory is missing and
        // cannot be created; construction carries on anyway.
        if (!logDir.isDirectory() && !logDir.mkdirs() || !checkpointDir.isDirectory() && !checkpointDir.mkdirs()) {
            logMessage(LEVEL_ERROR, this, "Could not create the database directories under %s", metadataRootDir);
        }
        // A per-device copy of the shared config: device id as a decimal string, absolute
        // directory paths, and file names prefixed with the RPC server's name and a dash, e.g.
        // server name meta1 gives meta1-.
        this.databaseConfig = config.toBuilder()
                .setDeviceId(Long.toString(device.getDeviceId()))
                .setLogDir(logDir.getAbsolutePath())
                .setCheckpointDir(checkpointDir.getAbsolutePath())
                .setFilePrefix(rpcServer.getName() + "-")
                .build();
        // Replica sets of volumes name their devices metadata_device:<id>.
        this.deviceNames = new ReplicaFactory(DeviceTarget.METADATA_DEVICE_PREFIX);
        // Bound to the metadata root directory and this device's id; started first in start and
        // stopped last in shutdown.
        this.capacityUpdater = new DeviceCapacityUpdater(metadataRootDir.getAbsolutePath(), device.getDeviceId());
        logMessage(LEVEL_INFO, this, "Setting up metadata device %s on %s, database config is %s", device,
                metadataRootDir.getAbsolutePath(), databaseConfig);
    }

    @Override
    public void start() {
        capacityUpdater.start();
        goOnline();
    }

    @Override
    public void shutdown() {
        // A failure to stop the database is only logged, so the capacity updater below is still
        // shut down.
        try {
            goOffline();
        } catch (ErrorResponseException e) {
            logMessage(LEVEL_ERROR, this, "Shutting down the database of device %s failed: %s", device, e);
        }
        capacityUpdater.shutdown();
    }

    @Override
    public synchronized void goOnline() {
        // Makes repeated calls harmless: a device already online keeps its existing database.
        if (database != null) {
            return;
        }
        database = DatabaseFactory.create(databaseConfig, deviceNames, rpcServer, rpcDispatcher, channelFactory,
                watchdogRegistry);
        // The volume manager gets the database before the registry does; goOffline undoes the two
        // in reverse order.
        volumeManager.addDevice(device.getDeviceId(), database);
        databaseRegistry.register(device.getDeviceId(), database);
    }

    @Override
    public synchronized void goOffline() throws ErrorResponseException {
        DatabaseSystemApi current = database;
        if (current == null) {
            return;
        }
        // Cleared first so getDatabase reports the device offline before the database is
        // unregistered and shut down.
        database = null;
        databaseRegistry.unregister(device.getDeviceId());
        volumeManager.removeDevice(device.getDeviceId());
        // A database that is not running is only dropped; an ErrorResponseException from shutdown
        // reaches the caller after the device is already unregistered.
        if (current.isRunning()) {
            current.shutdown();
        }
    }

    /** The device's database system, null while the device is offline. */
    public DatabaseSystemApi getDatabase() {
        return database;
    }

    @Override
    public DeviceTarget getDevice() {
        return device;
    }
}
