/*
 * Builds the backend of one volume for the volume mapper's backend map, running as the mapping
 * function of computeIfAbsent. It finds the volume's database store and the device entry announced
 * for it, then creates the backend, adding a Lucene indexer and an async-replication mirror if
 * they apply. It then initializes the backend or starts mirroring, and on a later open it pushes a
 * newer local replica set. A mapping function cannot throw checked errors, so a failure goes into
 * a one-element error array and null is returned. A success is also written into a one-element
 * holder. Both arrays belong to the caller, which reads them after computeIfAbsent returns.
 */
package com.peldavik.metadata.volume;

import com.google.protobuf.ByteString;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.NoOpCallback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.filestub.FileStubResolver;
import com.peldavik.metadata.lucene.LuceneIndexManager;
import com.peldavik.metadata.lucene.LuceneIndexer;
import com.peldavik.metadata.mirror.VolumeMirror;
import com.peldavik.metadata.accounting.StorageContext;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.RPC.ErrorType;

import java.io.IOException;
import java.util.function.Function;

/**
 * Creates the backend of a volume inside {@code computeIfAbsent}. Failures are stored in the
 * error holder and yield no mapping; a new backend is also stored in the backend holder.
 */
class BackendCreator implements Function<ByteString, VolumeBackend> {
    /**
     * Database system of the device the backend is built on; its store supplies the volume's
     * replica manager, the storage context and the file stub resolver.
     */
    final DatabaseSystemApi database;
    /**
     * True while the volume database is being created: a missing store is then accepted, and the
     * replica-set sync after initialization is skipped.
     */
    final boolean creating;
    final long deviceId;
    final DIRVOLUMES.RegisteredVolume volume;
    /**
     * Slot 0 receives the backend only when this creator built it, so the caller can tell its own
     * creation apart from a backend already in the map.
     */
    final VolumeBackend[] backendHolder;
    /**
     * Slot 0 receives the failure; it stays null on success.
     */
    final ErrorResponseException[] error;
    /**
     * Supplies the shared device entries, Lucene managers and collaborators that are handed to the
     * backend and the mirror.
     */
    final VolumeMapper volumeMapper;

    BackendCreator(VolumeMapper volumeMapper, DatabaseSystemApi dbsystem, boolean creating, long deviceId,
                          DIRVOLUMES.RegisteredVolume volume, VolumeBackend[] backendArray,
                          ErrorResponseException[] errHolder) {
        this.volumeMapper = volumeMapper;
        this.database = dbsystem;
        this.creating = creating;
        this.deviceId = deviceId;
        this.volume = volume;
        this.backendHolder = backendArray;
        this.error = errHolder;
    }

    /**
     * Returns the new backend, or null after recording the error. The order is fixed: store
     * lookup, device entry, storage context, indexer, mirror, backend, mirror link, policy engine,
     * initialize or mirror start, then the replica-set sync.
     */
    public VolumeBackend createBackend(final ByteString volumeId) {
        LuceneIndexer luceneIndexer = null;
        try {
            // The UTF-8 text of the volume id is used as the database name, both for the store
            // lookup and in the device entry key.
            String dbId = volumeId.toStringUtf8();
            ReplicaManager store = database.getStore().findDatabase(dbId);

            // A missing store is only allowed while creating; for an existing volume it means its
            // database is not on this device.
            if (store == null && !creating) {
                throw new ErrorResponseException(ErrorType.UNKNOWN_RPC_TARGET,
                    "Supposedly existing volume database %s not found on device d:%d",
                    dbId, deviceId);
            }
            assert store != null || creating : "d:" + deviceId + " " + dbId +
                   " " + store + " creating: " + creating;

            // The entry is put by onDatabaseInstantiated under the device id and database name
            // joined by a hyphen, so device 7 and database vol1 give the key 7-vol1.
            DeviceEntry entry = volumeMapper.volumeInstances.get(volumeMapper.backendKey(Long.toString(deviceId), dbId));
            // Without that entry the per-database indexes are not registered yet, so the caller is
            // told to retry.
            if (entry == null) {
                throw new ErrorResponseException(ErrorType.RETRY,
                    "Missing database instantiation notification for %s on d:%d" +
                    " (registered: %s)", dbId, deviceId,
                    volumeMapper.databases.containsKey(deviceId));
            }

            StorageContext context = new StorageContext(
                database.getStore(),
                database.getNetworkContext(),
                volume.getTenantDomainBytes(),
                volumeId);
            // An IOException from opening the indexer is only logged, and the backend is then
            // built without an indexer.
            if (LuceneIndexManager.ENABLED.get()) {
                try {
                    luceneIndexer = volumeMapper.luceneIndexes.get(deviceId).openIndexer(dbId);
                } catch (IOException ioe) {
                    Logging.logError(this, "Failed to enable Lucene for volume " + dbId + ". Continuing without it." +
                            " Reason: " + ioe.getMessage(), ioe);
                }
            }
            VolumeMirror volumeMirror = null;
            final boolean asyncReplicated = VolumeMirror.hasAsyncReplicationSource(volume);
            if (asyncReplicated) {
                final FileStubResolver resolver =
                    volumeMapper.databaseLocator.createResolver(volumeId, database.getStore());

                volumeMirror = new VolumeMirror(
                    deviceId, volumeId, context, volumeMapper.volumeDirectory,
                    resolver,
                    volumeMapper.eventBus,
                    volumeMapper.rpcClient,
                    volumeMapper, volumeMapper.metadataClient, volumeMapper.executor);
                // While the mirror is still active no backend is built, and the RETRY error goes
                // to the catch below.
                if (volumeMirror.isMirrorActive()) {
                    throw new ErrorResponseException(ErrorType.RETRY,
                            "Async. replicated backend for " + dbId + " is not yet ready");
                }
            }
            VolumeBackend backend = VolumeBackend.create(
                deviceId, volumeId,
                volume.getTenantDomainBytes(), context,
                entry.settings,
                entry.snapshotStore,
                entry.snapshotIndex,
                volumeMapper.backendSettings,
                volumeMapper.replicaSetUpdater,
                volumeMirror,
                luceneIndexer, volumeMapper.eventBus, volumeMapper.replicationConfig);

            // The mirror is given its backend once the backend exists, because the backend is
            // built with the mirror as an argument.
            if (volumeMirror != null) {
                volumeMirror.setVolumeBackend(backend);
            }

            backend.setPolicyEngine(volumeMapper.policyProvider.getContext(volumeId));
            // An async-replicated volume is initialized only if its local store already exists,
            // and it then starts mirroring; any other volume is always initialized.
            if (asyncReplicated) {
                assert volumeMirror != null;
                if (store != null) {
                    backend.initialize();
                }
                backend.startMirroring();
            } else {
                assert volumeMirror == null;
                backend.initialize();
            }
            // skip this step for volume creation
            if (!creating) {
                // Here store is not null, since creating is false. If the local replica set has a
                // higher version than the registered one, it is pushed to the updater. For
                // example, local 5 against registered 3 triggers an update. The callback ignores
                // the outcome and any exception is swallowed, so the backend is returned either
                // way.
                try {
                    com.peldavik.db.replication.ReplicaSet replicaSet = store.getReplicaSet(false);
                    if (replicaSet != null && replicaSet.getVersion() > volume.getReplicaSetVersion()) {
                        volumeMapper.replicaSetUpdater.updateReplicaSet(volumeId, new ReplicaSet(replicaSet),
                                NoOpCallback.instance());
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            // Written only on success, so the caller's identity check matches only a backend built
            // by this call.
            backendHolder[0] = backend;
            return backend;
        } catch (ErrorResponseException e) {
            // A failing creation returns null, so computeIfAbsent stores no mapping. The indexer
            // opened for it is closed, so a later call can open the volume's index again.
            if (luceneIndexer != null) {
                luceneIndexer.close();
            }
            error[0] = e;
            return null;
        }
    }

    /**
     * Called by computeIfAbsent with the map key, which is the volume id.
     */
    @Override
    public VolumeBackend apply(ByteString o) {
        return createBackend(o);
    }
}
