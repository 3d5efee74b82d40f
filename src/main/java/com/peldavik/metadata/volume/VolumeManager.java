/*
 * Serves the metadata volumes kept on this service's local devices, passing most work to a
 * VolumeMapper that holds the devices' database systems and the volume backends. Volumes and
 * mirror volumes are created on the first online device of their replica set, and sessions are
 * opened on their backends in online, offline or mode-free form. Lease, hand-over, catch-up and
 * object-sync requests reach the backends through callback-style methods that report every error
 * to the callback. Device start-up runs on the executor: runDeviceInit waits for the volume
 * registry, starts and attaches the database system, then submits one init task per local volume
 * database; initializeVolume deletes, skips or purges a database or waits for a primary.
 * startPeriodicTasks schedules a purge task and a lease-refresh task on the same executor.
 * runTransaction retries a body in an isolated session until no RetryableException aborts it, and
 * tenant updates and mirror registration go through it.
 */
package com.peldavik.metadata.volume;

import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseFactory;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.config.DatabaseConfigBuilder;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.Database;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database.transaction.RetryableException;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.NamedThreadPool;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.VolumeStream;
import com.peldavik.metadata.accounting2.VolumeServiceApi;
import com.peldavik.metadata.mirror.VolumeRegistration;
import com.peldavik.metadata.accounting.AccountingListener;
import com.peldavik.metadata.volume.storage.AccountingVerifier;
import com.peldavik.metadata.accounting.StorageContext;
import com.peldavik.metrics.Counter3;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES.AsyncReplicationSource;
import com.peldavik.proto.GlobalTypes.AccessControlList;
import com.peldavik.proto.MRCDATAMODEL.LogSequenceNumber;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT.VolumeMode;
import com.peldavik.proto.MRCREPLICATION;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcContext;
import com.peldavik.util.ByteStrings;
import com.peldavik.util.FileUtils;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class VolumeManager implements VolumeServiceApi {
    /**
     * Pause before each retry in runTransaction after a RetryableException; defaults to 10 ms and
     * is read again on every retry.
     */
    public final static TimeConstant transactionWrapperRetryTime =
            new TimeConstant("metadata.transactionWrapperRetryTime", 10, TimeUnit.MILLISECONDS);
    /**
     * Incremented once per retry in runTransaction, after the retry wait has finished without
     * interruption.
     */
    public final static Counter3 transactionAbortCounter =
            new Counter3("/metadata/transaction_wrapper_abort_counter", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Counter for transaction aborts");

    /**
     * Gauge labelled "device-id=<id>": runDeviceInit sets it to the number of volume databases
     * found on the device, or to 0 when there are none; for example, device 7 holding 3 databases
     * makes "device-id=7" read 3.
     */
    public final static Metric volumesToInitialize =
            new Metric("/metadata/volumes_to_initialize", Metrics.MetricDescription.Unit.NO_UNIT,
                       "Number of volumes volumes to initialize and wait for a primary for");

    /**
     * Passed in milliseconds (60000 by default, cast to int) to replica.isSupported during volume
     * initialization; the RETRY log line in initializeVolume reports the same value in seconds.
     */
    private final static TimeConstant waitForPrimaryOnInitTimeout =
            new TimeConstant("metadata.volumeManager.waitForPrimaryOnInitTimeout", 1, TimeUnit.MINUTES);
    /**
     * Serves as both the initial delay and the fixed period of the lease-refresh task; a value of
     * zero or less keeps that task from being scheduled.
     */
    private final static TimeConstant volumeLeaseRefreshPeriod =
            new TimeConstant("metadata.volumeManager.volumeLeaseRefreshingPeriod", 1, TimeUnit.MINUTES);

    /**
     * When true, initializeVolume skips purgeIfDeleted, so databases of deleted or unregistered
     * volumes still go on to the primary wait.
     */
    private final static BooleanConstant disableVolumePurging =
            new BooleanConstant("metadata.volumeManager.disableVolumePurging", false);

    /**
     * Delay before the first purge run once startPeriodicTasks is called.
     */
    private final static TimeConstant periodicPurgeInitialDelay =
            new TimeConstant("metadata.volumeManager.periodicPurgeInitialDelay", 10, TimeUnit.MINUTES);
    /**
     * Base purge period; startPeriodicTasks scales it by a random factor in [1, 2) once, at
     * scheduling time, and zero or less disables purging.
     */
    private final static TimeConstant periodicPurgePeriod =
            new TimeConstant("metadata.volumeManager.periodicPurgePeriodAtLeast", 1, TimeUnit.HOURS);

    /**
     * Off by default; when on, verifyAccounting checks each volume's accounting during
     * initialization.
     */
    private final static BooleanConstant accountingVerificationEnabled =
            new BooleanConstant("metadata.accountingVerificationEnabled", false);

    /**
     * Counted in checkVolumeLeases, labelled "volume-uuid=<name>", when the reset right after a
     * ReturnLease request succeeds.
     */
    private final static RetryCounter volumeLeaseHandovers =
            new RetryCounter("/metadata/volume_lease_handovers", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of successful volume lease handovers.");

    /**
     * Counted, with the same label, when the reset after a ReturnLease request still throws.
     */
    private final static RetryCounter volumeLeaseHandoversFailed =
            new RetryCounter("/metadata/volume_lease_handovers_failed", Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of failed volume lease handovers.");

    /**
     * Incremented by purgeIfDeleted, labelled with the metadata-device target, for each local
     * database whose volume the registry does not know.
     */
    private final static RetryCounter unknownVolumeDatabasesCount =
            new RetryCounter("/metadata/unknown_volume_databases_count", Metrics.MetricDescription.Unit.NO_UNIT,
                             "Number of volume databases that are neither existing nor deleted in the registry.");

    /**
     * A volume database with exactly this name is deleted from the device in initializeVolume
     * instead of being brought up.
     */
    public static final String RESERVED_VOLUME_NAME = "V";

    /**
     * Holds the per-device database systems and the volume backends; almost every method here
     * delegates to it, and it is package-private.
     */
    final VolumeMapper deviceManager;

    /**
     * Runs the periodic tasks plus the device and volume initialization tasks; once it rejects
     * work, initialization requests are dropped without error.
     */
    private final NamedThreadPool executor;
    /**
     * Registry of volumes; its entries give existence, the deleted flag, the tenant domain and the
     * preferred primary replica, and purgeIfDeleted asserts it has its initial response.
     */
    private final VolumeStream volumeRegistry;
    /**
     * Used only by checkVolumeLeases to send ReturnLease requests to a volume's current primary.
     */
    private final ConnectionFactory replicationClient;
    /**
     * Appears only in the unknown-volume error message of getTenantDomain.
     */
    private final String serviceName;

    /**
     * Assigned by startPeriodicTasks, left null when the matching period is disabled, and not
     * cleared by stopPeriodicTasks.
     */
    private ScheduledFuture volumeLeaseRefreshTask;
    private ScheduledFuture purgeTask;

    public VolumeManager(VolumeMapper deviceManager,
                         NamedThreadPool executor,
                         VolumeStream volumeRegistry,
                         ConnectionFactory replicationClient,
                         String serviceName) {
        this.deviceManager = deviceManager;
        this.executor = executor;
        this.volumeRegistry = volumeRegistry;
        this.replicationClient = replicationClient;
        this.serviceName = serviceName;
    }

    /**
     * Registers the database with the mapper; runDeviceInit is the path that starts a database
     * system and attaches it.
     */
    public void addDevice(long deviceId, DatabaseSystemApi database) {
        deviceManager.registerDatabase(deviceId, database);
    }

    public void removeDevice(long deviceId) throws ErrorResponseException {
        deviceManager.closeDevice(deviceId);
    }

    @SneakyThrows
    public void createVolume(ByteString volumeName, ByteString volumeId, ByteString domainId, ByteString databaseLocation,
                     int repcount, AccessControlList acl, Set<Long> deviceSet) {
        Set<Long> onlineDevices = deviceManager.getDeviceIds();
        Set<Long> availableLocations = Sets.intersection(deviceSet, onlineDevices);
        // The message reads the online devices again, so under concurrent changes it may list a
        // different set from the one intersected.
        if (availableLocations.isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                    "Cannot create volume " + volumeName.toStringUtf8() +
                    " because no local device that is online is in the initial replica set (initial replica set: " +
                    Arrays.toString(deviceSet.toArray()) + ", online devices: " +
                    Arrays.toString(deviceManager.getDeviceIds().toArray()) +
                    ")");
        }
        long deviceId = availableLocations.iterator().next();
        DatabaseSystemApi dbs = deviceManager.getDatabase(deviceId);
        // The device can be online in the id set yet have no database system when it is shut down
        // between the two lookups.
        if (dbs == null) {
            throw new ErrorResponseException(RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                    "Cannot create volume " + volumeName.toStringUtf8() +
                    " because database system for selected device " + deviceId +
                    " is not available. Possible reason: volume creation and device shutdown happened concurrently.");
        }

        // The registry entry is written before initializeVolume runs, so a failure in
        // initialization leaves that entry in place.
        volumeRegistry.addVolume(volumeName, databaseLocation, deviceSet);
        VolumeBackend.initializeVolume(new StorageContext(dbs.getStore(), dbs.getNetworkContext(),
                                           databaseLocation, volumeName),
                        volumeName, volumeId, domainId, databaseLocation, repcount, acl, deviceSet);
        deviceManager.getBackend(volumeName, deviceId, true);
    }

    /**
     * The replication source names either an external storage location or remote registry targets,
     * and the assert keeps them apart; with neither, the source is the local cluster, as the log
     * line says. The mirror is registered with the source before the local device checks, then
     * added to the registry with that source description and opened with the flag false; no
     * database is initialized here.
     */
    @SneakyThrows
    public void createMirrorVolume(ByteString volumeName, ByteString mirrorVolumeUuid, Set<Long> deviceSet,
                     String volumeUuidRegisteredWithSourceVolume,
                     List volumeUuidRegisteredWithSourceVolumeTargets,
                     ByteString externalStorageLocationUuid) {
        final AsyncReplicationSource.Builder asrcBuilder = AsyncReplicationSource.newBuilder()
                .setRemoteVolumeUuid(volumeUuidRegisteredWithSourceVolume);
        assert externalStorageLocationUuid.isEmpty() || volumeUuidRegisteredWithSourceVolumeTargets.isEmpty();

        // An external storage location takes the place of registry targets; targets are copied
        // only when no location is given and the list is non-empty.
        if (ByteStrings.isNullOrEmpty(externalStorageLocationUuid)) {
            if (!volumeUuidRegisteredWithSourceVolumeTargets.isEmpty()) {
                asrcBuilder.addAllRemoteRegistryTarget(volumeUuidRegisteredWithSourceVolumeTargets);
            }
        } else {
            asrcBuilder.setExternalStorageLocationUuidBytes(externalStorageLocationUuid);

        }
        final AsyncReplicationSource asrc = asrcBuilder.build();

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Mirroring: creating mirror volume %s and registering it with source volume %s (%s)",
                volumeName.toStringUtf8(), volumeUuidRegisteredWithSourceVolume,
                externalStorageLocationUuid.isEmpty() && volumeUuidRegisteredWithSourceVolumeTargets.isEmpty()
                        ? "local cluster"
                        : "remote cluster " + TextFormat.shortDebugString(asrc));

        // The client comes from the mapper's handle for this replication source, and the source
        // volume uuid is sent as UTF-8 bytes.
        VolumeRegistration.registerMirror(deviceManager.getAsyncReplicationSource(asrc).getClient(), volumeName,
                ByteString.copyFromUtf8(volumeUuidRegisteredWithSourceVolume));

        Set<Long> onlineDevices = deviceManager.getDeviceIds();
        Set<Long> availableLocations = Sets.intersection(deviceSet, onlineDevices);
        if (availableLocations.isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                    "Cannot create mirror volume " + volumeName.toStringUtf8() +
                    " because no local device that is online is in the initial replica set (initial replica set: " +
                    Arrays.toString(deviceSet.toArray()) + ", online devices: " +
                    Arrays.toString(deviceManager.getDeviceIds().toArray()) +
                    ")");
        }
        // Same device choice as createVolume: the first online member of deviceSet, which must
        // also have a database system.
        long deviceId = availableLocations.iterator().next();
        if (deviceManager.getDatabase(deviceId) == null) {
            throw new ErrorResponseException(RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                    "Cannot create mirror volume " + volumeName.toStringUtf8() +
                    " because database system for selected device " + deviceId +
                    " is not available. Possible reason: volume creation and device shutdown happened concurrently.");
        }
        volumeRegistry.addMirroredVolume(volumeName, mirrorVolumeUuid, asrc, deviceSet);
        deviceManager.getBackend(volumeName, deviceId, false);
    }

    /**
     * When findVolume already returns a backend, mirroring is started on it and false is returned;
     * otherwise getVolume supplies the backend and the mirroring state is read before starting.
     */
    @SneakyThrows
    public boolean enableMirroring(ByteString volumeName) {
        VolumeBackend mirroringVolume = deviceManager.findVolume(volumeName);
        if (mirroringVolume != null) {
            mirroringVolume.startMirroring();
            return false;
        } else {
            VolumeBackend vol = deviceManager.getVolume(volumeName);
            // This holds true when mirroring was off before the call, so the method returns true
            // only when this call switched it on.
            boolean wasMirroringOff = !vol.isMirroringActive();
            vol.startMirroring();
            return wasMirroringOff;
        }
    }

    /**
     * The backend is shut down before the mapper closes it.
     */
    @SneakyThrows
    public void unloadVolume(ByteString volumeName) {
        deviceManager.getVolume(volumeName).shutdown();
        deviceManager.closeBackend(volumeName);
    }

    /**
     * Online session without a commit callback; runTransaction and getVolumeDevices open their
     * sessions through here.
     */
    @SneakyThrows
    public AccessSession openOnlineVolume(ByteString volumeBName, IsolationMode isolationMode) {
        return deviceManager.getVolume(volumeBName)
                            .openSession(isolationMode, MRCMANAGEMENT.VolumeMode.ONLINE, null);
    }

    /**
     * Same as openOnlineVolume, but the backend may come from the RPC context's cached attachment
     * through resolveVolume.
     */
    public AccessSession openOnlineVolumeForRpc(RpcContext rpcContext, ByteString volumeBName, IsolationMode isolationMode) {
        return resolveVolume(rpcContext, volumeBName).openSession(isolationMode, MRCMANAGEMENT.VolumeMode.ONLINE, null);
    }

    /**
     * Same lookup as openOnlineVolume, but the session is opened in OFFLINE mode.
     */
    @SneakyThrows
    public AccessSession openOfflineSession(ByteString volumeName, IsolationMode isolationMode) {
            return deviceManager.getVolume(volumeName).openSession(isolationMode, MRCMANAGEMENT.VolumeMode.OFFLINE, null);
    }

    /**
     * Goes through getBackend and the two-argument openSession, so no volume mode is passed.
     */
    public AccessSession openSessionIgnoringMode(ByteString volumeName, IsolationMode isolationMode) {
            return deviceManager.getBackend(volumeName).openSession(isolationMode, null);
    }

    /**
     * Online session whose commit result is reported to commitCallback.
     */
    @SneakyThrows
    public AccessSession openOnlineVolumeWithCallback(ByteString volumeBName, IsolationMode isolationMode,
            Callback<Boolean, RPC.RPCHeader.ErrorResponse> commitCallback) {
        return deviceManager.getVolume(volumeBName)
                .openSession(isolationMode, MRCMANAGEMENT.VolumeMode.ONLINE, commitCallback);
    }

    /**
     * RPC-context variant of openOnlineVolumeWithCallback, sharing the attachment cache.
     */
    public AccessSession openOnlineVolumeForRpcWithCallback(RpcContext rpcContext, ByteString volumeName, IsolationMode isolationMode, Callback<Boolean, RPC.RPCHeader.ErrorResponse> commitCallback) {
        return resolveVolume(rpcContext, volumeName).openSession(isolationMode, MRCMANAGEMENT.VolumeMode.ONLINE, commitCallback);
    }

    /**
     * For RPC targets starting with "volume" the backend is cached as the context's attachment and
     * fetched again only when none is cached or the cached one is closed; later calls on the same
     * context then skip the mapper lookup. Other targets look the volume up every time.
     */
    @SneakyThrows
    private VolumeBackend resolveVolume(RpcContext rpcContext, ByteString volumeName) {
        if (rpcContext.getRpcTarget().startsWith("volume")) {
            VolumeBackend res = (VolumeBackend) rpcContext.getAttachment();
            if (res == null || res.isClosed()) {
                res = deviceManager.getVolume(volumeName);
                rpcContext.setAttachment(res);
            }
            return res;
        } else {
            return deviceManager.getVolume(volumeName);
        }
    }

    /**
     * Never throws to the caller: an ErrorResponseException passes its error response to the
     * callback, and anything else is logged and reported as an internal error.
     */
    public void waitForLease(final ByteString volumeName, long primaryVersion, final long expectedLeaseHolderDevice, final Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            VolumeBackend volumeBackend = deviceManager.getVolume(volumeName);
            volumeBackend.addDevice(primaryVersion, expectedLeaseHolderDevice, callback);
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.onFailure(ErrorResponses.fromInternalError(e));
        }
    }

    /**
     * Errors are reported to the callback in the same way as in waitForLease.
     */
    public void handOverLease(final ByteString volumeName, long primaryVersion, long newLeaseHolder,
                     boolean allowLeaseWaiting, final Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            // With waiting allowed, the replica is removed by the volume's UTF-8 name and success
            // is reported at once; otherwise the callback goes to the backend's removeDevice and
            // the mapper then closes the backend if it is on the device matching primaryVersion.
            if (allowLeaseWaiting) {
                deviceManager.removeReplica(volumeName.toStringUtf8(), primaryVersion, newLeaseHolder);
                callback.onSuccess(null);
            } else {
                VolumeBackend volumeBackend = deviceManager.getVolume(volumeName);
                volumeBackend.removeDevice(primaryVersion, newLeaseHolder, callback);
                deviceManager.closeBackendIfOnDevice(volumeName, primaryVersion);
            }
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.onFailure(ErrorResponses.fromInternalError(e));
        }
    }

    /**
     * The database name is passed to the mapper as a UTF-8 string.
     */
    public ReplicaSet getReplicaSet(long deviceId, ByteString databaseName) {
        return deviceManager.getVolumeInfo(deviceId, databaseName.toStringUtf8());
    }

    /**
     * Brings the volume up here as every request to it does (its backend loaded, its database's
     * lease asked for), so that a task call finds the volume served. The lease stays: a task of the
     * volume runs on it, and each query or stop of that task comes through here.
     */
    public void flushVolume(ByteString volumeUuid) {
        deviceManager.getBackend(volumeUuid);
    }

    /**
     * getBackend is called first, and checkInitialized then runs on the backend it returns.
     */
    public void refreshVolume(ByteString volumeName) {
        deviceManager.getBackend(volumeName).checkInitialized();
    }

    /**
     * Returns the mapper's device ids.
     */
    @Override
    public Set<Long> getDevices() {
        return deviceManager.getDeviceIds();
    }

    /**
     * Returns the mapper's volume keys as ByteStrings, not device numbers.
     */
    @Override
    public Set<ByteString> getDeviceIds() {
        return deviceManager.getVolumeKeys();
    }

    /**
     * Checks the registry only, so a volume whose entry is marked deleted still counts as
     * contained.
     */
    public boolean containsVolume(ByteString volumeName) {
            return (volumeRegistry.getVolume(volumeName) != null);
    }

    /**
     * A volume counts as loaded only when the registry has an entry for it and findVolume returns
     * a backend.
     */
    public boolean isVolumeLoaded(ByteString volumeName) {
        if (volumeRegistry.getVolume(volumeName) == null) {
            return false;
        }

        VolumeBackend volumeBackend = deviceManager.findVolume(volumeName);
        return volumeBackend != null;
    }

    /**
     * Under -ea, a second call trips the asserts because the futures stay set. The purge period is
     * randomized once: with the 1-hour default and Math.random() returning 0.25, runs start after
     * 10 minutes and then repeat every 75 minutes. The lease refresh first runs after 1 minute and
     * then every minute.
     */
    public void startPeriodicTasks() {
        assert (purgeTask == null);
        assert (volumeLeaseRefreshTask == null);
        if (periodicPurgePeriod.getInMs() > 0) {
            purgeTask = executor.schedulePeriodic(new PurgeTask(this), periodicPurgeInitialDelay.getInMs(),
                            (long) (periodicPurgePeriod.getInMs() * (1.0+Math.random())));
        }
        if (volumeLeaseRefreshPeriod.getInMs() > 0) {
            volumeLeaseRefreshTask = executor.schedulePeriodic(new LeaseRefreshTask(this),
                    volumeLeaseRefreshPeriod.getInMs(), volumeLeaseRefreshPeriod.getInMs());
        }
    }

    /**
     * cancel(true) may interrupt a task that is running; the fields keep their futures afterwards.
     */
    public void stopPeriodicTasks() {
        if (purgeTask != null)
            purgeTask.cancel(true);
        if (volumeLeaseRefreshTask != null)
            volumeLeaseRefreshTask.cancel(true);
    }

    /**
     * Three checks map to distinct errors: an unknown device gives DEVICE_NOT_AVAILABLE, an
     * uninitialized store gives RETRY so the caller can come back later, and an unknown database
     * gives ENTITY_NOT_FOUND; only when all pass is catch-up finished on the replica.
     */
    public void onCatchUpFinished(long deviceId, String volumeName) throws ErrorResponseException {
        DatabaseSystemApi dbs = deviceManager.getDatabase(deviceId);

        if (dbs == null) {
            throw new ErrorResponseException(RPC.ErrorType.DEVICE_NOT_AVAILABLE, deviceId + " is not a registered metadata device");
        }

        if (!dbs.getStore().isInitialized()) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, "Volume Manager is still initializing databases on " + deviceId);
        }
        ReplicaManager replica = dbs.getStore().findDatabase(volumeName);

        if (replica == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, volumeName + " is unknown to metadata device " + deviceId);
        }

        replica.finishCatchUp();

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "(d:%d) Catch-up finished for volume %s", deviceId, volumeName);
    }

    /**
     * Flushes the volume only when the backend's device id equals primaryVersion; otherwise
     * nothing happens.
     */
    @SneakyThrows
    public void resignIfPrimary(final ByteString volumeBName, long primaryVersion) {
        VolumeBackend volume = deviceManager.getVolume(volumeBName);

        if (volume.getDeviceId() == primaryVersion)
            volume.flushVolume();
    }

    /**
     * Unknown and deleted volumes both fail with ENTITY_NOT_FOUND but carry different messages.
     */
    @SneakyThrows
    public ByteString getTenantDomain(final ByteString volumeBName) {
        DIRVOLUMES.RegisteredVolume volume = volumeRegistry.getVolume(volumeBName);

        if (volume == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s not known to metadata service %s", volumeBName.toStringUtf8(), serviceName);
        }
        if (volume.getDeleted()) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
                    "Volume %s has been deleted, tenantId is unknown", volumeBName.toStringUtf8());
        }

        return volume.getTenantDomainBytes();
    }

    /**
     * Passes straight to the mapper; onlyVisible is forwarded unchanged.
     */
    public Map<Long, List<String>> getVolumesByDevice(boolean onlyVisible) {
        return deviceManager.listVolumeNamesByDevice(onlyVisible);
    }

    public List getVolumeStatus(long deviceId, boolean onlyVisible) throws ErrorResponseException {
        return deviceManager.listVolumeNames(deviceId, onlyVisible);
    }

    /**
     * Hands the listener to the backend and returns the last LSN that the backend reports as
     * processed.
     */
    public MRCMANAGEMENT.LogSequenceNumber addAccountingListener(ByteString volumeName, AccountingListener listener) {
        return deviceManager.getBackend(volumeName).getLastProcessedLsn(listener);
    }

    @SneakyThrows
    public void reloadVolume(ByteString volumeBName) {
        deviceManager.getVolume(volumeBName).reload();
    }

    /**
     * Only submits the work; when the executor refuses it, the device is silently left
     * uninitialized.
     */
    public void initializeDevice(DatabaseSystemApi dbsys, long deviceId) {
        try {
            executor.execute(new DeviceInitTask(this, dbsys, deviceId));
        } catch (RejectedExecutionException refused) {
            // executor no longer accepts tasks
        }
    }

    /**
     * The order matters: the registry must be ready before any database is checked against it, and
     * the database system is started and attached before its databases are listed. An
     * AssertionError goes to the fatal handler, while other failures are only logged.
     */
    void runDeviceInit(final DatabaseSystemApi dbs, final long deviceId) {
        try {
            volumeRegistry.awaitReady();

            dbs.start(deviceManager);

            deviceManager.attachDatabase(deviceId, dbs);

            DataStore dbmgr = dbs.getStore();
            Collection<String> localVolumes = dbmgr.getDatabaseNames();

            // With no databases the store is marked initialized here; otherwise no line in this
            // method marks it.
            if (localVolumes.isEmpty()) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: volume initialization complete, no volume databases found", deviceId);
                dbmgr.markInitialized();
                volumesToInitialize.set("device-id=" + deviceId, 0);
                return;
            }

            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: initializing %d volumes", deviceId, localVolumes.size());

            // All volume tasks of this device share one tracker built with the volume count, the
            // current time and the store.
            final int numReplicas = localVolumes.size();
            volumesToInitialize.set("device-id=" + deviceId, numReplicas);
            final long initTimeout = System.currentTimeMillis();
            final VolumeInitTracker tracker = new VolumeInitTracker(this, deviceId, numReplicas, initTimeout, dbmgr);
            for (final String volumeName : localVolumes) {
                executor.execute(new VolumeInitTask(this, dbs, deviceId, volumeName, tracker));
            }
        } catch (RejectedExecutionException refused) {
            // executor no longer accepts tasks
        } catch (AssertionError e) {
            FatalErrorHandler.handle(e);
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, this, t);
        }
    }

    /**
     * The callback sees onSuccess(false) for the reserved name, a skipped or purged database, or
     * when this replica is primary; onSuccess(true) when another replica is primary;
     * onFailure(null) when the wait for a primary ran out; and onFailure with the exception
     * otherwise.
     */
    void initializeVolume(final DatabaseSystemApi dbs, long deviceId, String volumeName,
                      final Callback<Boolean, Object> callback) {
        try {
            DataStore dbmgr = dbs.getStore();
            // The database is looked up before the reserved-name check, so that lookup runs for
            // the reserved name as well.
            ReplicaManager replica = dbmgr.getDatabase(volumeName);

            if (volumeName.equals(RESERVED_VOLUME_NAME)) {
                dbs.getStore().deleteDatabase(RESERVED_VOLUME_NAME);
                callback.onSuccess(false);
                return;
            }

            // purgeIfDeleted also returns true for databases the registry does not know, so those
            // end here without being deleted or brought up.
            if (!disableVolumePurging.get()) {
                if (purgeIfDeleted(dbs, deviceId, replica.getNameBytes())) {
                    callback.onSuccess(false);
                    return;
                }
            }

            // Blocks for up to the init timeout; the error types it throws pick the branch in the
            // catch below.
            replica.isSupported((int) waitForPrimaryOnInitTimeout.getInMs());

            // Runs only after the wait above has returned without an exception; the volume comes
            // from the mapper by the replica's name.
            verifyAccounting(replica, deviceManager.getVolume(replica.getNameBytes()));

            // we have reached our destination: we hold the primary lease
            callback.onSuccess(false);
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: replica on this device is now primary for volume %s", deviceId, volumeName);

        } catch (ErrorResponseException er) {
            // REDIRECT is a success because the volume already has a primary elsewhere; RETRY
            // means no primary appeared within the timeout.
            switch (er.getErrorType()) {
                case REDIRECT:
                {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: other replica %s has become primary for volume %s", deviceId, er.getErrorResponse().getRedirectTarget(), volumeName);
                    callback.onSuccess(true);
                }
                break;
                case RETRY: {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: still no primary for volume %s after %d secs", deviceId, volumeName, waitForPrimaryOnInitTimeout.getInS());
                    callback.onFailure(null);
                }
                break;
                default:
                    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) init: error during initialization of volume %s: %s", deviceId, volumeName, er);
                    callback.onFailure(er);
            }
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.onFailure(e);
        }
    }

    /**
     * Does nothing until the store is initialized. Names are collected first and purged in a
     * second loop, so no deletion runs while the store's database map is being iterated.
     * purgeIfDeleted's result is ignored here.
     */
    void purgeDeletedVolumes(DatabaseSystemApi dbs, long deviceId) throws ErrorResponseException {
        List<ByteString> localVolumes = new ArrayList<>();
        DataStore dbmgr = dbs.getStore();
        if ( ! dbmgr.isInitialized()) {
            return;
        }

        for (ReplicaManager replica : dbmgr.getAllDatabases().values()) {
            localVolumes.add(replica.getNameBytes());
        }

        for (ByteString volumeName : localVolumes) {
            purgeIfDeleted(dbs, deviceId, volumeName);
        }
    }

    /**
     * Returns true if the volume the volume database belongs to is
     * unknown to the registry or marked as deleted there; the database
     * of a deleted volume is purged. Otherwise returns false.
     */
    boolean purgeIfDeleted(final DatabaseSystemApi dbs, long deviceId,
            final ByteString volumeDbName) {
        // Without the registry's initial response, every volume would look unknown and be reported
        // as a stray database.
        assert (volumeRegistry.hasInitialResponse());
        final DIRVOLUMES.RegisteredVolume volumeInfo = volumeRegistry.getVolume(volumeDbName);

        // The registry knows neither a live nor a deleted volume for this database: the database
        // is kept and only a warning and the counter record it.
        if (volumeInfo == null) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "(d:%s) Found volume database %s on the local device for a volume that is neither existing nor deleted in the registry and likely a left-over from a previous installation. Please delete any files in the subdirectories that contain this volume's UUID manually during service downtime.",
                    deviceId, volumeDbName.toStringUtf8()); 
            
            unknownVolumeDatabasesCount.add(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE).getLabel(),
                    1);
            
            return true;
        }

        // A live volume is the only case that returns false.
        if (!volumeInfo.getDeleted()) {
            return false;
        }
        try {
            // The purge is logged only when deleteDatabase reports that something was deleted.
            if (dbs.getStore().deleteDatabase(volumeDbName.toStringUtf8())) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Purged database for deleted volume %s from local device", deviceId, volumeInfo.getUuid());
            }
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Could not purge database for deleted volume %s: %s", deviceId, volumeInfo.getUuid(), e.getMessage());
        }
        // Returns true even when deletion failed, so callers treat the database as handled and do
        // not bring it up.
        return true;
    }

    VolumeStream getVolumeRegistry() {
        return volumeRegistry;
    }

    public VolumeMapper getDeviceManager() {
        return deviceManager;
    }

    /**
     * For each device with an initialized store, reset is tried on every replica. A REDIRECT on a
     * device that the registry names as the volume's preferred primary, with an in-sync replica,
     * makes it ask the current primary to return the lease and then try reset again. An in-sync
     * replica facing RETRY_OTHER_IMMEDIATELY calls initialize. Other errors are ignored until the
     * next run.
     */
    void checkVolumeLeases() {
        for (long depfd: deviceManager.getDeviceIds()) {
            DatabaseSystemApi dbs = deviceManager.getDatabase(depfd);
            if (dbs == null) {
                continue;
            }

            DataStore dbmgr;
            Collection<ReplicaManager> replicas;
            try {
                dbmgr = dbs.getStore();
                if (!dbmgr.isInitialized()) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Database Manager not initialized yet, not checking leases", depfd);
                    continue;
                }
                replicas = dbmgr.getAllDatabases().values();
            } catch (ErrorResponseException er) {
                // A device whose store cannot be reached is skipped for this run without logging.
                continue;
            }

            for (ReplicaManager replica : replicas) {
                try {
                    // Returning normally means this device holds the lease, and nothing more is
                    // done for this replica.
                    replica.reset();
                    // we hold the lease
                } catch (ErrorResponseException er) {
                    if (er.getErrorType() == RPC.ErrorType.REDIRECT) {
                        // Ask the current primary to return the lease if this device is the preferred primary
                        DIRVOLUMES.RegisteredVolume volumeInfo = volumeRegistry.getVolume(replica.getNameBytes());
                        if (volumeInfo != null) {
                            // All three must hold: the registry has a preferred primary, it is
                            // this device, and the local replica is in sync.
                            if (volumeInfo.hasPreferredPrimaryReplicaId() &&
                                    volumeInfo.getPreferredPrimaryReplicaId() == depfd &&
                                    replica.isInSync()) {
                                // The redirect target is parsed as a device target; for example, a
                                // redirect naming device 12 sends the request with device id 12.
                                long currentPrimaryId = DeviceTarget.parse(
                                        er.getErrorResponse().getRedirectTarget()
                                ).getDeviceId();

                                MRCREPLICATION.ReturnLeaseRequest req =
                                        MRCREPLICATION.ReturnLeaseRequest.newBuilder()
                                                .setVolumeUuid(replica.getName())
                                                .setDeviceId(currentPrimaryId)
                                                .build();
                                try {
                                    // The request is addressed as "volume:<name>" and tried once
                                    // per target, without longer retry loops.
                                    replicationClient.getServiceClient("volume:" + replica.getName(), RetryOptions.RetryBehavior.ONCE_PER_TARGET)
                                                    .returnLease(req);
                                    try {
                                        // A second reset right after the request tests whether the
                                        // lease has come to this device, and the outcome feeds the
                                        // two hand-over counters.
                                        replica.reset();
                                        volumeLeaseHandovers.increment(
                                                "volume-uuid=" + replica.getName());
                                    } catch (ErrorResponseException e) {
                                        volumeLeaseHandoversFailed.increment(
                                                "volume-uuid=" + replica.getName());
                                    }
                                } catch (Exception e) {
                                    // An RPC failure is only logged; the hand-over is tried again
                                    // on a later run.
                                    Logging.logMessage(Logging.LEVEL_WARN, this,
                                            "(d:%s) Could not induce device %d to return the lease for volume %s: %s",
                                            depfd, currentPrimaryId, replica.getName(), e);
                                }
                            }
                        }
                    } else if (er.getErrorType() == RPC.ErrorType.RETRY_OTHER_IMMEDIATELY) {
                        // No replica holds the lease (a returned lease ran out, e.g. after a primary's
                        // reset or removal): a replica in sync asks for it (initialize opens the lease cell).
                        if (replica.isInSync()) {
                            try {
                                replica.initialize();
                            } catch (Exception e) {
                                // the lease is checked again on the next run
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the backend's layout version.
     */
    public int getSize(ByteString vDBName) {
        return deviceManager.getBackend(vDBName).getLayoutVersion();
    }

    /**
     * Upgrades the backend's layout version to newSize.
     */
    public void setSize(ByteString vDBName, int newSize) {
        deviceManager.getBackend(vDBName).upgradeLayoutVersion(newSize);
    }

    /**
     * Runs only when enabled. An ONLINE volume is switched to OFFLINE before verification, and the
     * finally block always restores the original mode, so an OFFLINE volume is set to OFFLINE
     * again. Verification is skipped in other modes, yet the "Finished" line is still logged.
     */
    private void verifyAccounting(ReplicaManager replica, VolumeBackend volume) {
        if (!accountingVerificationEnabled.get()) {
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Starting verification of database '%s'", replica.getName());

        MRCMANAGEMENT.VolumeMode origVolumeMode = volume.getVolumeInfo().getMode();

        switch (origVolumeMode) {
            case ONLINE: {
                Logging.logMessage(Logging.LEVEL_INFO, this, "Setting mode of the volume '%s' to '%s'",
                        replica.getName(), VolumeMode.OFFLINE);
                volume.getVolumeInfo().setMode(VolumeMode.OFFLINE,
                        false);
            }

            // intentional fallthrough
            case OFFLINE: {
                // Verification runs on the replica together with the backend's metadata store and
                // volume info.
                try {
                    AccountingVerifier.verify(replica, volume.getMetadataStore(),
                            volume.getVolumeInfo());
                } catch (ErrorResponseException ex) {
                    // An internal server error is fatal, REDIRECT or RETRY_OTHER_IMMEDIATELY count
                    // as an interruption, and other errors are only logged; exceptions that are
                    // not ErrorResponseException propagate after the mode is restored.
                    switch (ex.getErrorType()) {
                        case INTERNAL_SERVER_ERROR:
                            Logging.logMessage(Logging.LEVEL_ERROR, this, "Accounting verification for %s failed with: %s", replica.getName(), ex);
                            FatalErrorHandler.handle(ex);
                            break;
                        case REDIRECT:
                        case RETRY_OTHER_IMMEDIATELY:
                            Logging.logMessage(Logging.LEVEL_INFO, this, "Accounting verification for %s was interrupted: %s", replica.getName(), ex);
                            break;
                        default:
                            Logging.logMessage(Logging.LEVEL_ERROR, this, "Accounting verification for %s failed with unexpected error: %s", replica.getName(), ex);
                            break;
                    }
                } finally {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "Setting the mode of the volume '%s' back to '%s'",
                            replica.getName(), origVolumeMode.name());
                    volume.getVolumeInfo().setMode(origVolumeMode, false);
                }
            }
            break;
            default:
                break;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this, "Finished verification of database '%s'", replica.getName());
    }

    /**
     * catchup chooses putRecord and otherwise deleteRecord on the object's uuid; errors reach the
     * callback just as in waitForLease.
     */
    public void requestObjectSync(ByteString vDBName, String objectUuid, boolean catchup,
                           final Callback<Long, RPC.RPCHeader.ErrorResponse> callback) {
        try {
            if (catchup)
                deviceManager.getVolume(vDBName).putRecord(objectUuid, callback);
            else
                deviceManager.getVolume(vDBName).deleteRecord(objectUuid, callback);
        } catch (ErrorResponseException e) {
            callback.onFailure(e.getErrorResponse());
        } catch (Throwable e) {
            Logging.logError(Logging.LEVEL_ERROR, this, e);
            callback.onFailure(ErrorResponses.fromInternalError(e));
        }
    }

    /**
     * Precondition: deviceId must be in emptyDevices. The volumes present are taken from the names
     * in dir/log, a temporary database system rewrites each database's device id, and then the log
     * and checkpoint trees are copied into the device's own directories before the store is marked
     * uninitialized again.
     */
    public void importVolumes(File dir, long deviceId, List<Long> emptyDevices) throws ErrorResponseException, IOException {
        assert (emptyDevices.contains(deviceId));

        // The imported directories are opened with a temporary database
        // system to assign their databases to this device.
        final File logDir = new File(dir, "log");
        final File chkptDir = new File(dir, "chkpt");
        final String volumes[] = logDir.list();

        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Importing volumes %s from %s",
                deviceId, Arrays.toString(volumes), dir);

        // Replication is off, so the temporary system only opens the databases in place under the
        // device id "import".
        DatabaseSystemApi dbsys = DatabaseFactory.create(new DatabaseConfigBuilder()
                .setReplicationEnabled(false)
                .setCheckpointDir(chkptDir.getAbsolutePath())
                .setLogDir(logDir.getAbsolutePath())
                .setDebugLevel(6)
                .setDeviceId("import")
                .build(), new ReplicaFactory(""),
                null, null, null, null);

        // The system is started without a mapper, each database is given the target device id, and
        // the system is shut down before any files are copied.
        dbsys.start(null);
        for (ReplicaManager replica : dbsys.getStore().getAllDatabases().values()) {
            ((Database) replica).setDeviceId(deviceId);
        }
        dbsys.shutdown();

        // The destinations are the device's own configured log and checkpoint directories.
        DatabaseSystemApi deviceDbs = deviceManager.getDatabase(deviceId);
        final String logDirLocal = deviceDbs.getConfig().getLogDir();
        final String chkptDirLocal = deviceDbs.getConfig().getCheckpointDir();

        FileUtils.copyDirectory(logDir, new File(logDirLocal));
        FileUtils.copyDirectory(chkptDir, new File(chkptDirLocal));

        // The store is reset to uninitialized so that its databases are read again with the copied
        // files.
        deviceDbs.getStore().resetInitialized();

        Collection<String> localVolumes = deviceDbs.getStore().getAllDatabases().keySet();

        // Under -ea, checks that every imported name now appears among the device's databases.
        for (String volume : volumes) {
            assert (localVolumes.contains(volume));
        }
    }

    /**
     * Runs the transaction body in an isolated session and retries it
     * after a short wait whenever the transaction is aborted with a
     * {@link RetryableException}.
     */
    @SneakyThrows
    public <T> T runTransaction(ByteString targetVolume, TransactionBody<T> transactionBody) {
        // Each attempt opens a fresh isolated session; only a RetryableException leads to another
        // attempt, so a body that keeps aborting is retried with no upper limit.
        while (true) {
            // try-with-resources closes the session before the catch block runs, so the wait
            // happens with no session open.
            try (AccessSession session = openOnlineVolume(targetVolume, IsolationMode.ISOLATED)) {
                T result = transactionBody.execute(session);
                // Under -ea, the body must have finished its session before returning.
                assert session.isFinished();
                return result;
            } catch (RetryableException re) {
                try {
                    Thread.sleep(transactionWrapperRetryTime.getInMs());
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the retry loop is left with an
                    // internal server error.
                    Thread.currentThread().interrupt();
                    throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR,
                            "Interrupted transaction retry wait, likely due to shutdown");
                }
                transactionAbortCounter.increment();
            }
        }
    }

    /**
     * Runs RenameVolumeOperation with the new tenant id as a retried transaction on the volume.
     */
    public void updateTenant(ByteString volumeBName, ByteString newTenantId) {
        runTransaction(volumeBName, new RenameVolumeOperation(this, newTenantId));
    }

    /**
     * The registration transaction runs on the source volume first; the mapper records the target
     * only after it commits, keyed as "<target>/<tenant>" (target m1 with tenant t1 gives "m1/t1")
     * with the current clock time.
     */
    public void registerMirror(ByteString sourceVolumeB, ByteString targetVolumeB, ByteString tenantIdB, LogSequenceNumber committedLsn) {

        runTransaction(sourceVolumeB,
            new MirrorRegistrationOperation(this, targetVolumeB, tenantIdB, committedLsn));

        deviceManager.recordMirrorTarget(sourceVolumeB.toStringUtf8(),
                targetVolumeB.toStringUtf8()+"/"+tenantIdB.toStringUtf8(), Clock.currentTimeMillis());
    }

    /**
     * Uses a non-isolated online session that is closed once the device ids have been read.
     */
    public Collection<Long> getVolumeDevices(ByteString volumeBName) {
        try (AccessSession volume = openOnlineVolume(volumeBName, IsolationMode.NON_ISOLATED)) {
            return volume.getDeviceIds();
        }
    }
}
