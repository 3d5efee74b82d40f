package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.BatchUpdate;
import com.peldavik.database2.DataStore;
import com.peldavik.database2.DatabaseAccess;
import com.peldavik.database2.IndexRecord2;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.async.CheckpointPolicy;
import com.peldavik.db.replication.async.DatabaseStreamListener;
import com.peldavik.db.replication.async.MirrorTarget;
import com.peldavik.db.replication.async.StreamMonitor;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.metadata.volume.MetadataLayout;
import com.peldavik.proto.RPC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The database of one volume on a device's data store (named by the volume id), with the two
 * views the volume backend works through: the index accessor and the replicated database.
 */
public class StorageContext {

    final String databaseName;
    private final DataStore dataStore;
    private final ReplicaFactory replicaFactory;
    private final ByteString tenantId;
    private final DatabaseAccessor databaseAccessor;
    private final VolumeDatabase volumeDatabase;

    public StorageContext(DataStore dataStore, ReplicaFactory replicaFactory, ByteString tenantId,
                          ByteString volumeId) {
        this.dataStore = dataStore;
        this.replicaFactory = replicaFactory;
        this.tenantId = tenantId;
        // The volume id as UTF-8 text is the database name used for findDatabase,
        // createReplicatedDatabase and startReplication alike.
        this.databaseName = volumeId.toStringUtf8();
        // Both views exist from construction but have no database until open() attaches one.
        this.databaseAccessor = new DatabaseAccessor(tenantId, volumeId);
        this.volumeDatabase = new VolumeDatabase(databaseName);
    }

    public DatabaseAccessor getDatabaseAccessor() {
        return databaseAccessor;
    }

    public VolumeDatabase getVolumeDatabase() {
        return volumeDatabase;
    }

    /**
     * Creates the volume database with the records of the batch as its first content, replicated
     * on the given devices (device ids), with the metadata layout's index comparators (as
     * MirrorVolumeInitializer creates a mirror's).
     */
    public void write(BatchUpdate batch, Collection deviceIds) {
        // The device ids arrive untyped; the replica set takes each one by its toString().
        List<String> replicas = new ArrayList<>();
        for (Object deviceId : deviceIds) {
            replicas.add(deviceId.toString());
        }
        // The array is sized to batch.size(), so the batch's entries fill it in their own order.
        IndexRecord2[] entries = batch.getEntries().toArray(new IndexRecord2[batch.size()]);
        // The replica set starts at ReplicaSet.MIN_VERSION, the same as the one startMirroring
        // hands to the MirrorVolumeInitializer.
        dataStore.createReplicatedDatabase(databaseName,
                new ReplicaSet(replicaFactory, replicas, ReplicaSet.MIN_VERSION),
                MetadataLayout.getIndexComparators(), entries);
    }

    /** Attaches both views to the volume database of the data store. */
    public void open() throws ErrorResponseException {
        ReplicaManager database = dataStore.findDatabase(databaseName);
        // When the data store has no database of that name, open fails with UNKNOWN_RPC_TARGET and
        // neither view is attached.
        if (database == null) {
            throw new ErrorResponseException(RPC.ErrorType.UNKNOWN_RPC_TARGET,
                    "Volume database %s not found on device d:%s", databaseName, dataStore.getDeviceId());
        }
        // Both views are given the same ReplicaManager, so the index accessor and the replicated
        // database see one database.
        databaseAccessor.setDatabase(database);
        volumeDatabase.setDatabase(database);
    }

    /**
     * Has the volume database follow the source volume (async replication of the data store, which
     * is also its DatabaseAccess). Without a checkpoint of the source the MirrorVolumeInitializer
     * creates the database on the given devices (device ids); the callback is told once the database is in.
     */
    public void startMirroring(MirrorTarget source, DatabaseStreamListener applier, CheckpointPolicy preprocessor,
                               List replicaDeviceIds, Callback callback, StreamMonitor monitor) {
        // The device ids are converted the same way as in write().
        List<String> replicas = new ArrayList<>();
        for (Object deviceId : replicaDeviceIds) {
            replicas.add(deviceId.toString());
        }
        ((DatabaseAccess) dataStore).startReplication(databaseName, applier, preprocessor, source,
                new MirrorVolumeInitializer(this,
                        new ReplicaSet(replicaFactory, replicas, ReplicaSet.MIN_VERSION), callback),
                monitor);
    }

    /**
     * Stops following the source: a disconnected mirror (lease revoked) drops its subscription, a
     * suspended one pauses it.
     */
    public void setDisconnected(boolean disconnected) {
        ((DatabaseAccess) dataStore).setPaused(databaseName, !disconnected);
    }

    /** The database stays with its data store; nothing of its own is held here. */
    public void shutdown() {
    }
}
