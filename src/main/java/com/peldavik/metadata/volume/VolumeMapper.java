/*
 * Tracks, on a metadata server, the database system registered for each device and the device
 * entries announced as volume databases are instantiated. It also holds the open backend of each
 * volume and creates backends on demand. Lookups go through getBackend or getOrCreateBackend,
 * which hold a per-volume lock from a reference tracker. They then reach createBackend, which
 * checks the volume directory and passes a BackendCreator to computeIfAbsent on the backend map. A
 * device must be registered, and its volume's database instantiated, before a backend can be
 * created there. Closing a device or backend removes map entries under the same per-volume lock.
 */
package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ReferenceTracker;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.ReplicaSetUpdater;
import com.peldavik.metadata.VolumeStream;
import com.peldavik.metadata.accounting2.UsageListener;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.filestub.FileStubResolverFactory;
import com.peldavik.metadata.lucene.LuceneIndexManager;
import com.peldavik.metadata.mirror.DeleteListener;
import com.peldavik.metadata.mirror.MetadataStoreProvider;
import com.peldavik.metadata.mirror.VolumeSource;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.metadata.policy.PolicyUpdateListener;
import com.peldavik.metadata.accounting.IndexStore;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.RetryCounter;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RpcTargets;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database.replication.DatabaseInstanceListener;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.db.replication.ReplicaStateListener;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Manages the mapping between volumes and their local databases on a metadata
 * server.
 * Hosts the factory for volume backends.
 */
public class VolumeMapper
       implements DatabaseInstanceListener, MetadataStoreProvider, PolicyUpdateListener {
    /**
     * Longest wait for the volume lock in getOrCreateBackend; it is read once into lockTimeoutMs
     * by the constructor.
     */
    private static final TimeConstant lockAcquireTimeout =
        new TimeConstant("metadata.volumeMapper.lockAcquireTimeout", 5, TimeUnit.SECONDS);

    /**
     * One preallocated error, thrown on every lock timeout.
     */
    private static final ErrorResponseException lockTimeoutError =
        new ErrorResponseException(RPC.ErrorType.RETRY_OTHER_IMMEDIATELY,
            "Timeout: Could not acquire the exclusive lock to create a new volume backend");
    private static final RetryCounter backendCreateLockTimeoutCounter =
        new RetryCounter("/metadata/volume_mapper/backend_create_lock_timeout",
            MetricDescription.Unit.NO_UNIT,
            "Counts the events of requests being rejected because the volume backend lock" +
            " could not be acquired to create a new backend instance");
    /**
     * Labelled by strings; it holds a per-volume timestamp or, for a volume and target pair,
     * milliseconds since the target was seen.
     */
    private static final Metric mirrorLastSeenMetric =
        new Metric("/metadata/mirroring/target_last_seen", MetricDescription.Unit.MILLISECONDS,
            "When was the mirror last seen");

    final VolumeStream volumeDirectory;
    final PolicyProcessor policyProvider;
    final ChannelFactoryManager rpcClient;
    final DeleteListener metadataClient;
    final FileStubResolverFactory databaseLocator;

    final UsageListener backendSettings;
    final FileForgetter executor;
    final ReplicaSetUpdater replicaSetUpdater;
    final ExternalStorageLocations eventBus;
    private final long lockTimeoutMs;

    /** One entry per device and volume, keyed by {@link #backendKey(String, String)}. */
    final ConcurrentHashMap<String, DeviceEntry> volumeInstances;
    /** Volume to backend mapping. */
    private final ConcurrentHashMap<ByteString, VolumeBackend> backends;

    /**
     * Database system per device. A key here marks the device as local, and createBackend requires
     * one.
     */
    final ConcurrentHashMap<Long, DatabaseSystemApi> databases;
    /**
     * Replica-state listener per device, kept so closeDevice can detach it from the store.
     */
    private final ConcurrentHashMap<Long, ReplicaStateListener> deviceListeners;
    /**
     * Lucene index manager per device, present only if Lucene was enabled when the device
     * registered.
     */
    final ConcurrentHashMap<Long, LuceneIndexManager> luceneIndexes;

    /**
     * Per-volume locks: closing paths and the device-specific getBackend use register and release,
     * getOrCreateBackend uses acquire with a timeout, and createBackend asserts the lock is held.
     */
    private final ReferenceTracker volumeLocks;
    final CopyScheduler replicationConfig;
    /** Notified when a volume backend has been newly created. */
    private volatile BucketRequest listener;

    public VolumeMapper(final VolumeStream volumeDirectory,
                        final PolicyProcessor policyProvider,
                        final ChannelFactoryManager rpcClient,
                        final DeleteListener metadataClient,
                        final FileStubResolverFactory databaseLocator,
                        final UsageListener backendSettings,
                        final FileForgetter executor,
                        final ReplicaSetUpdater replicaSetUpdater,
                        ExternalStorageLocations eventBus,
                        CopyScheduler replicationConfig) {
        this.volumeDirectory = volumeDirectory;
        this.policyProvider = policyProvider;
        this.rpcClient = rpcClient;
        this.metadataClient = metadataClient;
        this.databaseLocator = databaseLocator;

        this.backendSettings = backendSettings;
        this.executor = executor;
        this.replicaSetUpdater = replicaSetUpdater;
        this.eventBus = eventBus;
        this.replicationConfig = replicationConfig;
        this.lockTimeoutMs = lockAcquireTimeout.getInMs();

        this.volumeInstances = new ConcurrentHashMap<>();
        this.backends = new ConcurrentHashMap<>();
        this.databases = new ConcurrentHashMap<>();
        this.deviceListeners = new ConcurrentHashMap<>();
        this.luceneIndexes = new ConcurrentHashMap<>();

        this.volumeLocks = new ReferenceTracker();
    }

    /** Set a listener to volume request events. */
    public void setListener(final BucketRequest listener) {
        // Only one listener may ever be set.
        assert this.listener == null;
        this.listener = listener;
    }

    /** Register the database system for a device. */
    public void registerDatabase(final long deviceId,
                                 final DatabaseSystemApi databaseSystem) {
        // The Lucene manager is created only if Lucene is enabled at this moment, in the index
        // directory from the database system's configuration.
        databases.put(deviceId, databaseSystem);

        if (LuceneIndexManager.ENABLED.get()) {
            LuceneIndexManager indexer =
                    new LuceneIndexManager(databaseSystem.getConfig().getIndexDirectory());
            luceneIndexes.put(deviceId, indexer);
        }
    }

    /**
     * Removes all state relating to a device, closing all backends and deregistering the
     * database system.
     */
    public void closeDevice(long deviceId) throws ErrorResponseException {
        // Every volume whose backend is removed is registered with the lock tracker, and the
        // finally block releases each one even if a close throws.
        List<ByteString> lockedBackends = new ArrayList<>(backends.size());
        Iterator<Map.Entry<ByteString, VolumeBackend>> it = backends.entrySet().iterator();
        try {
            while (it.hasNext()) {
                Map.Entry<ByteString, VolumeBackend> entry = it.next();
                // Only backends of this device are removed, through the iterator of the concurrent
                // map, and then closed.
                if (entry.getValue().getDeviceId() == deviceId) {
                    volumeLocks.register(entry.getKey());
                    lockedBackends.add(entry.getKey());
                    it.remove();
                    entry.getValue().close();
                }
            }
            // The listener and the Lucene manager are dropped only if the device had a database
            // system registered.
            DatabaseSystemApi dbsystem = databases.remove(deviceId);
            if (dbsystem != null) {
                DataStore dbstore = dbsystem.getStore();
                ReplicaStateListener listener = deviceListeners.remove(deviceId);
                if (listener != null) {
                    dbstore.removeReplicaStateListener(null, listener);
                }
                luceneIndexes.remove(deviceId);
            }

            // Device entries are matched by their stored device id, not by parsing the key.
            Iterator<Map.Entry<String, DeviceEntry>> entryIt = volumeInstances.entrySet().iterator();
            while (entryIt.hasNext()) {
                Map.Entry<String, DeviceEntry> volumeInstance = entryIt.next();
                if (volumeInstance.getValue().getDeviceId() == deviceId) {
                    entryIt.remove();
                }
            }
        } finally {
            Iterator<ByteString> lockedIt = lockedBackends.iterator();
            while (lockedIt.hasNext()) {
                volumeLocks.release(lockedIt.next());
            }
        }
    }


    @Override
    public void onDatabaseInstantiated(ReplicaManager replicaManager,
                                       DataStore dataStore) {
        // Builds the per-database indexes a backend later needs and adds them to the replica
        // manager. It then publishes them as a device entry, which BackendCreator needs before it
        // can build the backend.
        DeviceSettings deviceSettings = new DeviceSettings(replicaManager);
        IndexStore snapshotStore = new IndexStore(replicaManager);
        VolumeSnapshotIndex snapshotIndex = new VolumeSnapshotIndex(replicaManager);
        RetryTaskVisitor taskVisitor = new RetryTaskVisitor(replicaManager, snapshotIndex);

        replicaManager.addCustomIndex(deviceSettings);
        replicaManager.addCustomIndex(snapshotStore);
        replicaManager.addCustomIndex(snapshotIndex);

        // The entry is published before the task visitor is added. It is keyed by the store's
        // device id and the database name.
        volumeInstances.put(backendKey(dataStore.getDeviceId(),
            replicaManager.getName()),
            new DeviceEntry(dataStore.getDeviceId(),
                    deviceSettings, snapshotStore, snapshotIndex));
        replicaManager.addCustomIndex(taskVisitor);
    }

    /**
     * For example, device 12 and volume abc give 12-abc. BackendCreator builds the same key from
     * the numeric device id turned into a string.
     */
    final String backendKey(final String deviceId, final String volumeName) {
        return deviceId + "-" + volumeName;
    }

    /** The backend of a volume if one is open here, else null. */
    public VolumeBackend findVolume(final ByteString volumeUuid) {
        return backends.get(volumeUuid);
    }

    /**
     * Close the backend for a volume.
     */
    @SneakyThrows
    public void closeBackend(final ByteString volumeUuid) {
        // Removal and close both happen while the volume is registered with the lock tracker,
        // which is released in finally. SneakyThrows lets a close failure escape unchecked.
        volumeLocks.register(volumeUuid);
        try {
            final VolumeBackend backend = backends.remove(volumeUuid);
            if (backend != null) {
                backend.close();
            }
        } finally {
            volumeLocks.release(volumeUuid);
        }
    }

    public void closeBackendIfOnDevice(final ByteString volumeUuid,
                                       final long deviceId) {
        // Nothing happens unless the device has a registered database system.
        if (databases.containsKey(deviceId)) {
            closeBackend(volumeUuid);
        }
    }

    @SneakyThrows
    public VolumeBackend getBackend(final ByteString volumeUuid,
                                    final long deviceId,
                                    final boolean isV5) {
        // Reuses an open backend or creates one on the given device with create set, which accepts
        // a missing volume database.
        volumeLocks.register(volumeUuid);
        try {
            VolumeBackend backend = backends.get(volumeUuid);
            // The assertion expects any open backend to belong to this volume and device.
            assert backend == null || backend.getVolumeUuid().equals(volumeUuid)
                   && backend.getDeviceId() == deviceId
                   : "Different backend for new volume " + volumeUuid.toStringUtf8()
                     + " on d:" + deviceId;
            //create backend on target
            if (backend == null) {
                backend = createBackend(deviceId, volumeUuid, true);
            }
            // On the v5 path the volume is unlocked even when the backend was just created.
            if (isV5) {
                backend.unlockVolume();
            }
            return backend;
        } finally {
            volumeLocks.release(volumeUuid);
        }
    }

    /**
     * The backend of a volume, as {@link #getBackend(ByteString)}, with its errors declared
     * (REDIRECT where another replica is primary).
     */
    public VolumeBackend getVolume(final ByteString volumeUuid) throws ErrorResponseException {
        return getBackend(volumeUuid);
    }

    /**
     * Retrieve the backend for a volume. Used by other components to access the backend.
     *
     * @param volumeUuid the volume UUID
     * @return backend the volume backend
     */
    public VolumeBackend getBackend(final ByteString volumeUuid) {
        // Always takes the v5 path, so a backend found on the fast path is unlocked before it is
        // returned.
        return getOrCreateBackend(volumeUuid, true);
    }

    @SneakyThrows
    private VolumeBackend getOrCreateBackend(final ByteString volumeUuid,
                                             final boolean isV5) {
        // Fast path without the lock. If unlocking an open backend throws, the call falls through
        // to the locked path below.
        VolumeBackend backend = backends.get(volumeUuid);
        if (backend != null) {
            try {
                if (isV5) {
                    backend.unlockVolume();
                }
                return backend;
            } catch (ErrorResponseException ex) {
                // fall through and retry under the volume lock
            }
        }

        // On timeout the counter is raised for this volume and the shared error is thrown before
        // the try, so the finally never releases a lock that was not acquired.
        if (!volumeLocks.acquire(volumeUuid, lockTimeoutMs)) {
            backendCreateLockTimeoutCounter.increment(
                DatabaseLogKeys.volumeKey(volumeUuid.toStringUtf8()));
            throw lockTimeoutError;
        }
        try {
            // Read again under the lock, since another caller may have created or removed the
            // backend in the meantime.
            backend = backends.get(volumeUuid);
            if (backend != null) {
                backend.lockVolume();
                return backend;
            } else {
                return createBackendOnAnyDevice(volumeUuid);
            }
        } catch (ErrorResponseException ex) {
            // A redirect that names a locally registered device leads to opening the backend on
            // that device instead. The target string has its prefix stripped and the rest must
            // parse as a long. A redirect to a non-local device is rethrown.
            if (ex.getErrorResponse().hasRedirectTarget()) {
                final String serializedDeviceId = ex.getErrorResponse().getRedirectTarget();
                final String id = RpcTargets.stripTargetPrefix(serializedDeviceId);
                long deviceId = Long.parseLong(id);
                if (databases.containsKey(deviceId)) {
                    return createBackend(deviceId, volumeUuid, false);
                }
            } else {
                if (Logging.isDebug()) {
                    Logging.logMessage(
                        Logging.LEVEL_DEBUG,
                        this,
                        "Could not access backend for local volume %s. Reason: %s",
                        volumeUuid.toStringUtf8(), ex);
                }
                //Backend creation failed. Remove broken backend
                if (backend != null && backend.isMirroringActive()) {
                    // A backend that is still mirroring stays in the map, and the caller is asked
                    // to retry.
                    throw new ErrorResponseException(ErrorType.RETRY,
                        "Backend for mirrored volume " + volumeUuid.toStringUtf8() +
                        " is not ready yet.");
                } else {
                    // Any other backend still mapped for the volume is removed and closed, so a
                    // later call builds it again.
                    VolumeBackend oldBackend = backends.remove(volumeUuid);
                    if (oldBackend != null) {
                        oldBackend.close();
                    }
                }
            }
            // Every path except a successful redirect rethrows the original error.
            throw ex;
        } finally {
            volumeLocks.release(volumeUuid);
        }
    }

    /**
     * Open an isolated access session on the store of a volume.
     *
     * @param volumeUuid the volume to which the session will be opened
     * @param callback the callback to signal transaction completion
     * @return the concrete access to the store
     */
    @Override
    public AccessSession openStore(final ByteString volumeUuid,
                                   final Callback callback) {
        // Goes through getBackend, so it may create the backend and it throws that path's errors
        // unchecked.
        final VolumeBackend backend = getBackend(volumeUuid);
        return new AccessSession(backend, IsolationMode.ISOLATED,
            backend.getMetadataStore(), backend.getFileIndex(),
            backend.getDirIndex(), callback);
    }

    /**
     * Return the database registered for a device.
     */
    public DatabaseSystemApi getDatabase(long deviceId) {
        return databases.get(deviceId);
    }

    /**
     * Get the IDs of the devices which have a registered database system.
     */
    public Set<Long> getDeviceIds() {
        // A live view of the concurrent map's keys, not a copy.
        return databases.keySet();
    }

    public Set<ByteString> getVolumeKeys() {
        // A live view of the open volumes.
        return backends.keySet();
    }

    /**
     * Return a list of volume names that can be served from the database system of a device.
     *
     * @param deviceId the device
     * @param initialize whether to initialize each volume database and list only those
     *                   that could be initialized
     * @return the volume names
     * @throws ErrorResponseException if the database system is not registered or not running
     */
    public List listVolumeNames(final long deviceId,
                                   final boolean initialize)
                                   throws ErrorResponseException {
        // An unregistered device fails with DEVICE_NOT_AVAILABLE and a database system that is not
        // running fails with RETRY; otherwise the list is returned read-only.
        final DatabaseSystemApi system = databases.get(deviceId);

        if (system == null) {
            throw new ErrorResponseException(RPC.ErrorType.DEVICE_NOT_AVAILABLE,
                    "Database system on device %d is not registered yet", deviceId);
        } else if (system.isRunning()) {
            final List volumeNames = listVolumeNamesOnDatabase(system, initialize);
            return Collections.unmodifiableList(volumeNames);
        } else {
            throw new ErrorResponseException(ErrorType.RETRY,
                "Database system on device %d is not running yet", deviceId);
        }
    }

    public Map listVolumeNamesByDevice(boolean initialize) {
        // A device whose listing fails maps to an empty list and is logged, so the other devices
        // are still listed.
        Map databaseVolumes = new HashMap<>();
        for (Map.Entry<Long, DatabaseSystemApi> databaseEntry : databases.entrySet()) {
            try {
                databaseVolumes.put(databaseEntry.getKey(),
                        listVolumeNamesOnDatabase( databaseEntry.getValue(), initialize));
            } catch (ErrorResponseException err) {
                databaseVolumes.put(databaseEntry.getKey(), new ArrayList());
                Logging.logMessage(
                        Logging.LEVEL_INFO, this,
                        "(d:%d) Could not retrieve local databases for device %d: %s",
                        databaseEntry.getKey(), databaseEntry.getKey(), err.getMessage());
            }
        }
        return databaseVolumes;
    }

    private static List listVolumeNamesOnDatabase(
            final DatabaseSystemApi system,
            final boolean initialize)
            throws ErrorResponseException {
        final List volumeNames = new ArrayList<>();
        for (ReplicaManager manager :
                system.getStore().getAllDatabases().values()) {
            // The database named V is never listed.
            if ("V".equals(manager.getName()))
                continue;
            // With initialize set, a database is listed only if its initialize call succeeds; its
            // failure is swallowed.
            if (initialize) {
                try {
                    manager.initialize();
                    volumeNames.add(manager.getName());
                } catch (Exception ex) {
                    // ignore, continue
                }
            } else {
                // add it anyhow
                volumeNames.add(manager.getName());
            }
        }

        return volumeNames;
    }

    /** Remove the state for a replica from the local databases.
     *
     * @param volumeId the volume identifier
     */
    public void removeReplica(String volumeId, long deviceId, long replicaVersion)
            throws ErrorResponseException {
        // Every local database system that holds a database of this name has the given device's
        // replica version removed; found records whether any did.
        boolean found = false;
        for (Map.Entry database : databases.entrySet()) {
            final DatabaseSystemApi system = (DatabaseSystemApi) database.getValue();
            ReplicaManager manager = system.getStore().getAllDatabases().get(volumeId);
            if (manager != null) {
                found = true;
                manager.removeReplicaVersion(Long.toString(deviceId), true, replicaVersion);
            }
        }

        // When no local database system holds the volume, a warning is logged and ENTITY_NOT_FOUND
        // is thrown.
        if (!found) {
            String errorMessage = "Cannot remove replica of volume \"" + volumeId +
                                  "\" because it does not exist on metadata device " + deviceId + ".";
            Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
            throw new ErrorResponseException(RPC.RPCHeader.ErrorResponse.newBuilder()
                .setErrorType(ErrorType.ENTITY_NOT_FOUND)
                .setErrorMessage(errorMessage)
                .build());
        }
    }

    /**
     * Return the replica set of a volume as seen by the local database of a device.
     *
     * @param deviceId the deviceId
     * @param volumeId the volume id
     * @return the replica set as reported by the database
     */
    @SneakyThrows
    public ReplicaSet getVolumeInfo(final long deviceId,
                                            final String volumeId) {
        // An unregistered device, an uninitialized store and a missing replica set each raise
        // their own error; SneakyThrows lets these checked errors escape.
        final DatabaseSystemApi system = databases.get(deviceId);
        if (system == null) {
            throw new ErrorResponseException(ErrorType.DEVICE_NOT_AVAILABLE,
                "Device %d not known / registered / ONLINE",
                deviceId);
        }

        if (!system.getStore().isInitialized()) {
            throw new ErrorResponseException(ErrorType.RETRY, "Starting up");
        } else {
            try {
                com.peldavik.db.replication.ReplicaSet replicaSet =
                        system.getStore().getDatabase(
                            volumeId).getReplicaSet(false);
                if (replicaSet == null) {
                    throw new ErrorResponseException(ErrorType.ENTITY_NOT_FOUND,
                        "Volume %s does not exist on device %d",
                        volumeId, deviceId);
                }

                return new ReplicaSet(replicaSet);
            } catch (ErrorResponseException e) {
                // normalize errors to volume does not exist
                if (e.getErrorType() == ErrorType.UNKNOWN_RPC_TARGET) {
                    // UNKNOWN_RPC_TARGET from the lookup is turned into ENTITY_NOT_FOUND, the same
                    // type the null replica-set case uses.
                    throw new ErrorResponseException(ErrorType.ENTITY_NOT_FOUND,
                            "Volume %s does not exist on device %d (UNKNOWN_RPC_TARGET)",
                            volumeId, deviceId);
                }
                throw e;
            }
        }
    }

    /**
     * Return the backend of a volume if its mirroring is active, otherwise null.
     */
    public VolumeBackend getMirroredBackend(ByteString volumeUuid) {
        // If the mirroring check throws, a warning is logged and null is returned, just as when no
        // mirrored backend exists.
        VolumeBackend backend = backends.get(volumeUuid);
        try {
            // only return a backend with active mirroring
            return backend != null && backend.isMirroringActive() ? backend : null;
        } catch (ErrorResponseException e) {
            Logging.logMessage(
                Logging.LEVEL_WARN, this, "Could not determine mirrored volume %s is inaccessible: %s",
                volumeUuid.toStringUtf8(), e);
            return null;
        }
    }

    public Map getBackends() {
        return backends;
    }

    /**
     * Open a new database instance for a volume.
     *
     * @param deviceId the device from which to create the backend
     * @param volumeId the volume unique identifier
     * @param create whether the volume database is being created
     * @return the new instance
     */
    private VolumeBackend createBackend(final long deviceId,
                                        final ByteString volumeId,
                                        final boolean create) throws ErrorResponseException {
        // The caller must hold the volume lock. Checks run in order: device registered, volume in
        // the directory, device among its replica device ids, then not deleted.
        assert volumeLocks.isHeld(volumeId) : "Missing lock for " + volumeId.toStringUtf8() +
               " on device " + deviceId;
        DatabaseSystemApi databaseSystem = databases.get(deviceId);
        if (null == databaseSystem) {
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                "Device %d is not known or database system not registered",
                deviceId);
        }

        DIRVOLUMES.RegisteredVolume volume =
                volumeDirectory.getVolume(volumeId);
        if (null == volume) {
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                "Volume " + volumeId.toStringUtf8() + " is not known to exist");
        } else if (!volume.getReplicaDeviceIdsList().contains(deviceId)) {
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                "Volume " + volumeId.toStringUtf8() + " is not known to exist on device " + deviceId);
        } else if (volume.getDeleted()) {
            // ENTITY_NOT_FOUND here makes createBackendOnAnyDevice stop at once instead of trying
            // other devices.
            throw new ErrorResponseException(ErrorType.ENTITY_NOT_FOUND,
                "Volume " + volumeId.toStringUtf8() + " has been deleted");
        }

        // One-element arrays carry the creator's error and its new backend out of computeIfAbsent.
        final ErrorResponseException[] error = new ErrorResponseException[] { null };
        final VolumeBackend[] backendHolder = new VolumeBackend[] { null };

        BackendCreator function = new BackendCreator(this, databaseSystem, create, deviceId, volume, backendHolder, error);
        // An existing mapping is returned without running the creator; a null from the creator
        // leaves the map unchanged.
        VolumeBackend backend = backends.computeIfAbsent(volumeId, function);

        // A set error means the creator returned null, so the error is thrown here.
        if (null != error[0]) {
            assert backend == null;
            throw error[0];
        } else {
            assert backend != null;
            // ensure the listener only triggers the first time someone requests the volume backend
            if (listener != null && backend == backendHolder[0]) {
                // backendHolder is filled only when this call's creator ran, so a backend that was
                // already in the map fails the identity check.
                listener.onVolumeRequested(volumeId);
            }
            return backend;
        }
    }

    /**
     * Listen to replica state changes of the databases of a device.
     */
    void attachDatabase(long deviceId, DatabaseSystemApi databaseSystem)
            throws ErrorResponseException {
        // The listener is recorded only after the store accepted it, so closeDevice removes only
        // listeners that were added.
        ReplicaStateListener listener = new DeviceReplicaStateListener(this, deviceId);
        databaseSystem.getStore().addReplicaStateListener(null, listener);
        deviceListeners.put(deviceId, listener);
    }

    final void recordVolumeSeen(String volumeUuid) {
        // Stores the current time under a label for the volume.
        mirrorLastSeenMetric.set("volume-uuid=" + volumeUuid, Clock.currentTimeMillis());
    }

    /**
     * Record when the async. replication volume target was last seen.
     *
     * @param volumeUuid the volume
     * @param targetUuid the target
     * @param msSinceLastSeen the last seen
     */
    void recordMirrorTarget(String volumeUuid, String targetUuid, long msSinceLastSeen) {
        // Stores elapsed milliseconds, not a timestamp, under labels for both the volume and the
        // target.
        mirrorLastSeenMetric.set(
            new String[] { "volume-uuid=" + volumeUuid, "target=" + targetUuid },
            msSinceLastSeen);
    }

    void closeVolumeBackend(long deviceId, ByteString volumeUuid, String loggingReason) {
        // locked is set only after register returns, so the finally block releases only a lock
        // that was taken.
        boolean locked = false;
        try {
            volumeLocks.register(volumeUuid);
            locked = true;
            // The mapping is removed whatever its device, but the backend is logged and closed
            // only when it belongs to the given device.
            VolumeBackend backend = backends.remove(volumeUuid);
            if (backend != null && deviceId == backend.getDeviceId()) {
                Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%d) Closing backend for volume %s: %s",
                    deviceId, volumeUuid.toStringUtf8(), loggingReason);
                backend.close();
            }
        } catch (ErrorResponseException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, this, "(d:%d) Failed to close backend of volume %s: %s",
                deviceId, volumeUuid.toStringUtf8(), e);
        } finally {
            if (locked) {
                volumeLocks.release(volumeUuid);
            }
        }
    }

    @SneakyThrows
    private VolumeBackend createBackendOnAnyDevice(final ByteString volumeUuid) {
        // Tries the registered devices in key-set order and returns the first backend created.
        // REDIRECT, RETRY, QUEUE_FULL and ENTITY_NOT_FOUND stop the loop and propagate unchanged.
        // Other errors are collected with their device id.
        final Set<Long> deviceIds = databases.keySet();
        if (deviceIds.isEmpty()) {
            throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                "No device registered. Volume " + volumeUuid.toStringUtf8() + " not accessible locally.");
        }
        List<ErrorResponseException> errors = null;
        List<Long> errorDeviceIds = null;
        for (long deviceId : deviceIds) {
            try {
                return createBackend(deviceId, volumeUuid, false);
            } catch (ErrorResponseException e) {
                switch (e.getErrorType()) {
                    case REDIRECT:
                    case RETRY:
                    case QUEUE_FULL:
                    case ENTITY_NOT_FOUND:
                        throw e;
                    default:
                        // continue
                        if (errors == null) {
                            errors = new ArrayList(deviceIds.size());
                            errorDeviceIds = new ArrayList(deviceIds.size());
                        }
                        errors.add(e);
                        errorDeviceIds.add(deviceId);
                }
            }
        }
        assert !errors.isEmpty() : "Expected errors: " + volumeUuid.toStringUtf8();
        // The message lists each failing device with its message, separated by commas.
        StringBuilder message = new StringBuilder("Volume ").append(volumeUuid.toStringUtf8())
            .append(" not accessible on any local device: ");
        // The combined type starts as UNKNOWN_RPC_TARGET. RETRY_OTHER_IMMEDIATELY from any device
        // wins and stays, and any other type except UNKNOWN_RPC_TARGET turns it into IO_ERROR. For
        // example, device 1 failing with UNKNOWN_RPC_TARGET and device 2 with
        // RETRY_OTHER_IMMEDIATELY gives RETRY_OTHER_IMMEDIATELY.
        ErrorType errorType = ErrorType.UNKNOWN_RPC_TARGET;
        int i = 0;
        for (ErrorResponseException e : errors) {
            message.append(errorDeviceIds.get(i));
            message.append(": ");
            message.append(e.getMessage());
            if (i < (errors.size() - 1)) {
                message.append(", ");
            }
            i++;

            if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY || errorType == ErrorType.RETRY_OTHER_IMMEDIATELY) {
                errorType = ErrorType.RETRY_OTHER_IMMEDIATELY;
            } else if (e.getErrorType() == ErrorType.ENTITY_NOT_FOUND) {
                errorType = ErrorType.UNKNOWN_RPC_TARGET;
            } else if (e.getErrorType() != ErrorType.UNKNOWN_RPC_TARGET){
                errorType = ErrorType.IO_ERROR;
            }
        }
        throw new ErrorResponseException(errorType, message.toString());
    }

    public VolumeSource getAsyncReplicationSource(DIRVOLUMES.AsyncReplicationSource eventSource) {
        // Builds the source from the given event source, using this mapper's RPC client and the
        // storage locations held in eventBus.
        return VolumeSource.create(eventSource,
            rpcClient, eventBus);
    }

    @Override
    public void refreshVolumePolicies() {
        // Only backends whose volume is still registered and not deleted get a fresh policy
        // engine; a failure for one volume is logged and the loop moves on to the next.
        for (VolumeBackend backend : backends.values()) {
            RegisteredVolume volume = volumeDirectory.getVolume(backend.getVolumeUuid());
            if (volume != null && !volume.getDeleted()) {
                try {
                    backend.setPolicyEngine(policyProvider.getContext(backend.getVolumeUuid()));
                } catch (ErrorResponseException e) {
                    Logging.logMessage(
                        Logging.LEVEL_WARN, this, "Could not update volume policies bundle" +
                           " for volume %s, effective policy might be outdated now: %s",
                        backend.getVolumeUuid().toStringUtf8(), e);
                }
            }
        }
    }

    @Override
    public void refreshVolumePolicy(ByteString volumeUuid) {
        VolumeBackend backend = backends.get(volumeUuid);
        if (backend == null) {
            // no backend open for this volume
            return;
        }
        // Same rule as refreshVolumePolicies, applied to a single open backend.
        RegisteredVolume volume = volumeDirectory.getVolume(backend.getVolumeUuid());
        if (volume == null || volume.getDeleted()) {
            return;
        }
        try {
            backend.setPolicyEngine(policyProvider.getContext(backend.getVolumeUuid()));
        } catch (ErrorResponseException e) {
            Logging.logMessage(
                Logging.LEVEL_WARN, this, "Could not update volume policies bundle" +
                    " for volume %s, effective policy might be outdated now: %s",
                backend.getVolumeUuid().toStringUtf8(), e);
        }
    }
}
