/*
 * Holds the per-device resources of the data service: chunk store, open-file and lease table,
 * flease replica handler, the replicated operation handlers built on one ReplicationStage, and
 * capacity and stall monitoring. The constructor registers the device with the ObjectLoader unless
 * its mode is unavailable, wires these parts together and registers the lease table. start() then
 * starts the replica handler and capacity updater, and shutdown() stops them and removes the
 * registrations. setMode drives suspension and resumption: entering OFFLINE, REGENERATE or
 * DECOMMISSIONED suspends service and returns leases, and leaving that set re-registers the
 * device. The volatile mode and flag fields are read without locking by the access checks.
 */
package com.peldavik.data;

import com.google.common.base.Strings;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.filecapability.CapabilitySigner;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.capability.LeaseRegistry;
import com.peldavik.data.capability.OpenFileTable;
import com.peldavik.data.capability.ReplicaDeleteVersions;
import com.peldavik.data.metadata.DeviceDirectory;
import com.peldavik.data.metadata.DevicePaths;
import com.peldavik.data.metadata.DeviceProfile;
import com.peldavik.data.metadata.DirectoryEntry;
import com.peldavik.data.metadata.ScrubCrc;
import com.peldavik.data.metadata.ShardIterator;
import com.peldavik.data.metadata.StallDetector;
import com.peldavik.data.metadata.StorageStage;
import com.peldavik.data.localstore.ops.SegmentLayout;
import com.peldavik.data.localstore.ops.WriteLoadedObjectOps;
import com.peldavik.data.replication2.DeviceFleaseManager;
import com.peldavik.data.replication2.ReplicaStateTable;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.replication2.SizeLookup;
import com.peldavik.data.dispatch.ObjectLoader;
import com.peldavik.data.replication3.FileSizeQueryHandler;
import com.peldavik.data.replication3.ReadReplicationStage;
import com.peldavik.data.replication3.ReplicaQueryHandler;
import com.peldavik.data.replication3.ReplicationCoordinator;
import com.peldavik.data.replication3.ReplicatedRequests;
import com.peldavik.data.replication3.ReplicatedStatusRequest;
import com.peldavik.data.replication3.LockReplicationStage;
import com.peldavik.data.replication3.ReplicatedTruncate;
import com.peldavik.data.replication3.ReplicatedWriteHandler;
import com.peldavik.data.replication4.DataPolicy;
import com.peldavik.data.replication4.ReplicationSender;
import com.peldavik.flease.MessageSender;
import com.peldavik.flease.FleaseThread2;
import com.peldavik.flease.WatchdogRegistry;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.PartitionedExecutor;
import com.peldavik.foundation.concurrent.SyncFuture;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.health.DeviceCapacityUpdater;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ErrorResponses;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryIteratorException;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED;
import static com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status.DRAIN;
import static com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status.OFFLINE;
import static com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status.ONLINE;
import static com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status.REGENERATE;

/**
 * All device specific resources are handled in this part of data service
 *
 */
public class StorageDevice extends DeviceAccess {

    /**
     * Upper bound on waiting for lease return in suspendService, read in milliseconds; the default
     * is 5 seconds under the given configuration key.
     */
    private static final TimeConstant LEASE_RETURN_TIMEOUT = new TimeConstant("data.storage.waitForLeaseReturnOnShutdown", 5L, TimeUnit.SECONDS);

    /**
     * Modes in which all access is rejected; OFFLINE is not included, so isOnline stays true while
     * the device is offline.
     */
    private static final Set<Status> INACCESSIBLE_MODES = EnumSet.of(REGENERATE, DECOMMISSIONED);
    /**
     * Modes in which the device counts as suspended; setMode suspends or resumes only when the
     * mode crosses into or out of this set.
     */
    private static final Set<Status> UNAVAILABLE_MODES = EnumSet.of(OFFLINE, REGENERATE, DECOMMISSIONED);

    private final OpenFileTable leaseManager;
    final StorageStage chunkStore;
    private final DeviceFleaseManager replicaHandler;

    private final DeviceDirectory deviceDirectory;
    private final ObjectLoader deviceRegistry;
    private final SegmentLayout healthMonitor;
    private final DeviceProfile deviceConfig;
    /**
     * StallDetector polled by checkStalls, built from the health monitor, the partitioned executor
     * and the profile's timeout in nanoseconds.
     */
    private final StallDetector leaseCache;
    private final ReplicatedRequests objectLoader;
    private final FileSizeQueryHandler writeOperations;
    private final ReplicaQueryHandler truncateOperations;
    private final LockReplicationStage readOperations;
    private final ReadReplicationStage syncOperations;
    private final ReplicationCoordinator deleteOperations;
    private final ReplicatedStatusRequest pathOperations;
    private final ReplicatedTruncate statOperations;
    private final ReplicatedWriteHandler lockOperations;
    private final LeaseRegistry leaseRegistry;
    private final DeviceCapacityUpdater deviceMonitor;
    private final String id;

    /**
     * Clock time in milliseconds of the last registration with the ObjectLoader, set by the
     * constructor and by resumeService; it stays 0 if the device starts in an unavailable mode and
     * is never resumed.
     */
    private volatile long lastResumeTime;
    /**
     * Volatile so checkAccess and isOnline can read it without holding the monitor; after
     * construction it is written only inside the synchronized setMode.
     */
    volatile Status mode;

    /**
     * Set by suspendService and cleared by resumeService; together with shuttingDown it decides
     * isAvailable.
     */
    volatile boolean serviceSuspended;
    /**
     * Set by shutdown and never cleared in this class.
     */
    volatile boolean shuttingDown;

    /**
     * next entry to read (only accessed by isEmpty())
     */
    private String nextEntryName;

    public StorageDevice(DeviceTarget target, String id, ObjectLoader deviceRegistry, CapabilitySigner capabilities,
                         DataPolicy dataPolicy, LeaseRegistry leaseRegistry,
                         RegistryClientFactory registryFactory,
                         DeviceProfile deviceConfig, SegmentLayout healthMonitor,
                         ScrubCrc scrubCrc, Status mode, PartitionedExecutor partitionedExecutor,
                         FleaseThread2 fleaseThread, MessageSender fleaseOptions, ReplicaStateTable replicatedFileBase,
                         WatchdogRegistry watchdogRegistry) throws IOException {

        super(target);

        this.id = id;
        this.leaseRegistry = leaseRegistry;
        this.deviceRegistry = deviceRegistry;
        this.deviceConfig = deviceConfig;
        this.healthMonitor = healthMonitor;
        this.mode = mode;

        Logging.logMessage(Logging.LEVEL_INFO, this, "Setting up device %s on %s, mode=%s.", target, id, mode);
        this.leaseCache = new StallDetector(healthMonitor, partitionedExecutor, deviceConfig.getTimeoutNanos());

        // clean ends up true only when registration was skipped because of the mode, and is handed
        // to the OpenFileTable constructor.
        boolean clean = true;

        // devices in an unavailable mode are not registered
        if (!UNAVAILABLE_MODES.contains(mode)) {
            // The resume time is recorded before the registration call, so it marks the start of
            // the attempt.
            this.lastResumeTime = Clock.currentTimeMillis();
            SyncFuture<DeviceProfile> registerFuture = SyncFuture.create();
            deviceRegistry.onDeviceAdded(target, deviceConfig, registerFuture);

            try {
                // Blocks until the ObjectLoader finishes registration; any failure aborts
                // construction as an IOException, before the directory, chunk store or lease table
                // exist.
                registerFuture.get();
                clean = false;
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        this.deviceDirectory = DeviceDirectory.open(DevicePaths.forDevice(id));
        String partitionName = target.getLabel();
        // Metric tags are the device id tag plus the profile's own qualifier.
        this.deviceMonitor = new DeviceCapacityUpdater(id, target.getDeviceId(), deviceConfig.getHardwareType(), new String[] {"device-id=" + target.getDeviceId(), deviceConfig.getMetricQualifier()});

        this.chunkStore = StorageStage.create(deviceDirectory, target.toString(), deviceConfig, scrubCrc, partitionedExecutor, deviceRegistry, healthMonitor, deviceMonitor);
        this.leaseManager = new OpenFileTable(capabilities, this, this.chunkStore, new ReplicaDeleteVersions(partitionName), clean);

        SizeLookup sizeQuery = new SizeLookup(leaseManager);

        // Without a shared flease thread the manager gets the watchdog registry; with one, the
        // thread is passed and the watchdog registry is not used.
        if (fleaseThread == null) {
            replicaHandler = new DeviceFleaseManager(this, id, replicatedFileBase, fleaseOptions, watchdogRegistry, sizeQuery);
        } else {
            replicaHandler = new DeviceFleaseManager(this, id, replicatedFileBase, fleaseOptions, fleaseThread, sizeQuery);
        }

        ReplicationSender replicationSender = new ReplicationSender(target, chunkStore, dataPolicy);
        // One ReplicationStage backs all eight operation handlers below, so they share its replica
        // handler, lease table and executor.
        ReplicationStage replicator = new ReplicationStage(this, replicaHandler, deviceRegistry, leaseManager, replicationSender, partitionedExecutor);
        this.objectLoader = new ReplicatedRequests(replicator);
        this.writeOperations = new FileSizeQueryHandler(replicator);
        this.truncateOperations = new ReplicaQueryHandler(replicator);
        this.readOperations = new LockReplicationStage(replicator);
        this.syncOperations = new ReadReplicationStage(replicator);
        this.deleteOperations = new ReplicationCoordinator(replicator);
        this.pathOperations = new ReplicatedStatusRequest(replicator);
        this.statOperations = new ReplicatedTruncate(replicator);
        this.lockOperations = new ReplicatedWriteHandler(replicator);

        // Installs write and load operations for this device id in the ObjectLoader; shutdown
        // removes them by setting the handle to null.
        deviceRegistry.setDeviceHandle(target.getDeviceId(), new WriteLoadedObjectOps(this, chunkStore, deviceConfig));

        // DeviceCallbacks reads chunkStore from this device when a request arrives; that field is
        // assigned above, before the lease table is initialized.
        this.leaseManager.initialize(new DeviceCallbacks(this), replicator);
        this.replicaHandler.setListener(replicator);

        // register leases
        leaseRegistry.register(target.getDeviceId(), leaseManager);
    }

    /**
     * @return true if the service is neither suspended nor shutting down
     */
    @Override
    public boolean isAvailable() {
        return !serviceSuspended && !shuttingDown;
    }

    /**
     * @return true unless the device is in regenerate or decommissioned mode
     */
    @Override
    public boolean isOnline() {
        // OFFLINE and DRAIN both count as online here; only REGENERATE and DECOMMISSIONED do not.
        return !INACCESSIBLE_MODES.contains(mode);
    }

    /**
     * @return true if we can be sure no file was written to this device
     */
    @SneakyThrows
    public synchronized boolean isEmpty() {
        // Iteration resumes from the name saved by the previous call. If an entry is found, its
        // name is saved and the result is false. If nothing is found from a non-empty saved name,
        // the name is reset to null and the method runs once more from the start. So true means a
        // scan from the beginning found no entry, and the recursion is at most one level deep.
        try (ShardIterator it = deviceDirectory.iterateFrom(nextEntryName)) {

            DirectoryEntry entry = null;
            while (it.hasNext() && (entry = it.nextEntry()) == null);
            if (entry != null) {
                nextEntryName = entry.getName().toString();
                return false;
            }

            if (Strings.isNullOrEmpty(nextEntryName)) {
                return true;
            }

            nextEntryName = null;
            return isEmpty();

        } catch (DirectoryIteratorException | UncheckedIOException ex) {
            // Iteration errors are counted as I/O corruption on the health monitor and turned into
            // an IO_ERROR response carrying the exception's class name and message.
            healthMonitor.recordIoErrorCorruption();
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, ex.getClass().getSimpleName() + ": " + ex.getMessage());
        }
    }

    public OpenFileTable getLeaseManager() {
        return leaseManager;
    }

    public DeviceDirectory getDeviceDirectory() {
        return deviceDirectory;
    }

    public void start() {
        try {
            Logging.logMessage(Logging.LEVEL_INFO, this, "Starting device %s", config);
            replicaHandler.start();
            deviceMonitor.start();
            Logging.logMessage(Logging.LEVEL_INFO, this, "Started device %s", config);
        } catch(Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            // On a failed start the device is shut down before the exception is rethrown, so its
            // lease registration and device handle are removed.
            this.shutdown();
            throw e;
        }
    }

    /**
     * Shuts down device
     */
    public void shutdown() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Shutdown for device %s initiated", config);

        // Set first, so isAvailable turns false before anything is torn down.
        shuttingDown = true;

        // Going through setMode means a device that was available is first suspended (removed from
        // the ObjectLoader, files closed, leases returned); if it was already unavailable, only
        // the mode is changed.
        this.setMode(OFFLINE);

        // Each teardown step has its own catch, so a failure in one still lets the later steps and
        // deregistration run.
        try {
            leaseManager.shutdown();
        } catch (Throwable ex) {
            Logging.logError(Logging.LEVEL_ERROR, this, ex);
        }

        try {
            deviceMonitor.shutdown();
        } catch (Throwable ex) {
            Logging.logError(Logging.LEVEL_ERROR, this, ex);
        }

        try {
            replicaHandler.shutdown();
        } catch (Throwable ex) {
            Logging.logError(Logging.LEVEL_ERROR, this, ex);
        }

        deviceRegistry.setDeviceHandle(config.getDeviceId(), null);

        // unregister leases
        leaseRegistry.unregister(config.getDeviceId());
        healthMonitor.removeMetrics();

        Logging.logMessage(Logging.LEVEL_INFO, this, "Stopped device %s", config);
    }

    /**
     * Each getter returns a handler built in the constructor, but several getter and field names
     * differ, so match them by type.
     */
    public ReplicatedRequests getReadOperations() {
        return objectLoader;
    }

    public FileSizeQueryHandler getWriteOperations() {
        return writeOperations;
    }

    public ReplicaQueryHandler getTruncateOperations() {
        return truncateOperations;
    }

    public LockReplicationStage getSyncOperations() {
        return readOperations;
    }

    public ReadReplicationStage getStatOperations() {
        return syncOperations;
    }

    public ReplicationCoordinator getDeleteOperations() {
        return deleteOperations;
    }

    public ReplicatedStatusRequest getPathOperations() {
        return pathOperations;
    }

    public ReplicatedTruncate getLockOperations() {
        return statOperations;
    }

    public ReplicatedWriteHandler getObjectOperations() {
        return lockOperations;
    }

    public StorageStage getChunkStore() {
        return chunkStore;
    }

    /**
     * Check if device is available to read from. Draining devices are
     * accepted.
     */
    public RPC.RPCHeader.ErrorResponse checkAccess() {
        // Same as checkAccess(true), so DRAIN is allowed.
        return checkAccess(true);
    }

    /**
     * Check if device can be accessed. If doReadCheck is false, draining
     * devices are rejected as well.
     */
    public RPC.RPCHeader.ErrorResponse checkAccess(boolean doReadCheck) {
        // The mode is read once into a local, so every check sees the same value even while
        // setMode runs. Null means access is allowed. Example: with mode DRAIN, doReadCheck false
        // gives DEVICE_NOT_AVAILABLE, while true gives null.
        final Status status = this.mode;

        if (INACCESSIBLE_MODES.contains(status)) {
            return ErrorResponses.getErrorResponse(RPC.ErrorType.UNKNOWN_RPC_TARGET, "Requested device %s is inaccessible [mode=%s].", config, status);
        } else if (status == OFFLINE) {
            return ErrorResponses.getErrorResponse(RPC.ErrorType.DEVICE_NOT_AVAILABLE, "requested device %s is offline [mode=OFFLINE].", config);
        } else if (!doReadCheck && status == DRAIN) {
            return ErrorResponses.getErrorResponse(RPC.ErrorType.DEVICE_NOT_AVAILABLE, "requested device %s is unavailable [mode=DRAIN].", config);
        }

        return null;
    }

    public synchronized void setMode(Status mode) {
        // Setting the current mode again does nothing.
        if (this.mode != mode) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Mode changed from %s to %s", config, this.mode, mode);

            // Only transitions across the unavailable set do more than change the mode. ONLINE to
            // DRAIN changes nothing else, ONLINE to OFFLINE suspends, OFFLINE to REGENERATE
            // changes nothing else, and REGENERATE to DRAIN resumes with online false.
            boolean wasUnavailable = UNAVAILABLE_MODES.contains(this.mode);
            boolean isUnavailable = UNAVAILABLE_MODES.contains(mode);
            this.mode = mode;

            if (wasUnavailable && !isUnavailable) {
                resumeService(mode == ONLINE);
            } else if (!wasUnavailable && isUnavailable) {
                suspendService();
            }
        }
    }

    /**
     * Called with the monitor held by setMode; the mode has already been changed when it runs.
     */
    synchronized void suspendService() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Suspending service and returning leases", config);

        this.serviceSuspended = true;

        // The replica handler toggle is started before removal and file closing, so it proceeds
        // alongside them; its completion is awaited last.
        SyncFuture<Void> freezeFuture = SyncFuture.create();
        this.replicaHandler.enqueueToggle(true, freezeFuture);

        SyncFuture<Status> sf = SyncFuture.create();
        deviceRegistry.onDeviceRemoved(config, sf);

        try {
            sf.get();
        } catch (Exception ex) {
            // A failed removal is passed to FatalErrorHandler.
            FatalErrorHandler.handle(ex);
        }

        leaseManager.closeAllFiles();

        try {
            // The timeout is cast to int milliseconds, e.g. 5000 for the default; on timeout or
            // error only a warning is logged and suspension is treated as done.
            freezeFuture.getWithTimeout((int)LEASE_RETURN_TIMEOUT.getInMs());
        } catch(Exception ex) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Not all leases could be returned for device %s, prolonged failover delays may apply: %s.", config, ex);
        }
    }

    synchronized void resumeService(boolean online) {
        // Stall counters are reset only when resuming straight to ONLINE, not to DRAIN.
        if (online) {
            chunkStore.getDeviceHandle().resetStalledCounters();
        }

        SyncFuture<DeviceProfile> resumeFuture = SyncFuture.create();
        // Re-registers with the ObjectLoader the same way the constructor does, and waits for it.
        deviceRegistry.onDeviceAdded(config, deviceConfig, resumeFuture);

        try {
            resumeFuture.get();
        } catch (Exception ex) {
            FatalErrorHandler.handle(ex);
        }

        // The resume time and the suspended flag are updated only after registration has been
        // awaited, so isAvailable turns true only after re-registration.
        this.lastResumeTime = Clock.currentTimeMillis();

        this.serviceSuspended = false;

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Service is resumed", config);
    }

    /**
     * Offline means that the device is out of use and should not be accessed
     */
    void setOnlineState(boolean offline) {
        // true gives OFFLINE and false gives ONLINE, so any other current mode, such as DRAIN, is
        // replaced.
        this.setMode(offline ? OFFLINE : ONLINE);
    }

    public String getId() {
        return id;
    }

    DeviceFleaseManager getReplicaHandler() {
        return replicaHandler;
    }

    public long getLastResumeTime() {
        return lastResumeTime;
    }

    public DeviceProfile getDeviceConfig() {
        return deviceConfig;
    }

    @Override
    public GlobalTypes.DeviceClass getDeviceClass() {
        return deviceConfig.getDeviceClass();
    }

    public void checkStalls() {
        // Called for each device by StalledWorkerChecker on every run; it delegates to the
        // StallDetector built in the constructor.
        leaseCache.checkStall();
    }

}
