/*
 * Wraps one volume's replicated database and maps its calls to this volume's needs. setDatabase
 * must run before any other call. syncDatabase, releaseDatabase and isLeaseHeld check for a
 * missing database and throw an ErrorResponseException. The other methods rely on assertions or on
 * the database being set. Record calls are asynchronous and report through the caller's Callback.
 * Log iteration runs through a CollectionFilter, which applies the upper sequence bound.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.database2.UpdateVisitor;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.lucene.LuceneIndexer;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

public class VolumeDatabase {

    private final String volumeId;
    /**
     * Null until setDatabase runs; every method below except the constructor needs it set.
     */
    private ReplicaManager database;

    public VolumeDatabase(String volumeId) {
        this.volumeId = volumeId;
    }

    public void setDatabase(ReplicaManager database) {
        // Setting the same instance again is accepted; a different instance trips this check only
        // when assertions are enabled.
        assert this.database == null || this.database == database : "Database already set.";
        this.database = database;
    }

    /**
     * Pausing the database gives up its lease so another replica can take it.
     */
    public void forceReturnLease() {
        Logging.logMessage(Logging.LEVEL_INFO, this, "Forcing database %s to return its lease.", database.getName());
        database.setPaused(true);
    }

    /**
     * A record version of -1 is allowed and is the lowest accepted value.
     */
    public void putVersionedRecord(long contextId, long recordVersion, Callback callback) {
        assert recordVersion >= -1 : "Invalid expected version: " + recordVersion;

        // The context id becomes the string key, and the expected version is passed through
        // unchanged; the outcome reaches the caller only through the callback.
        database.addReplicaVersionAsync(Long.toString(contextId), false, recordVersion, callback);
    }

    public void deleteVersionedRecord(long contextId, long recordVersion, Callback callback) {
        assert recordVersion >= -1 : "Invalid expected version: " + recordVersion;

        database.removeReplicaVersionAsync(Long.toString(contextId), false, recordVersion, callback);
    }

    /**
     * A null replica set means this service does not yet know it, so the caller gets a retryable
     * REPLICA_SET_OUTDATED error.
     */
    public ReplicaSet getReplicaSet(boolean masterOnly) throws ErrorResponseException {
        // masterOnly goes straight to the database, and a non-null result is copied into a
        // metadata ReplicaSet. There, each device id is parsed to a long, so an id string that is
        // not a long throws NumberFormatException.
        com.peldavik.db.replication.ReplicaSet replicaSet = database.getReplicaSet(masterOnly);
        if (replicaSet == null) {
            throw new ErrorResponseException(RPC.ErrorType.REPLICA_SET_OUTDATED, "Replica set of volume %s on this service currently unknown", volumeId);
        }
        return new ReplicaSet(replicaSet);
    }

    /**
     * Fails with an internal error if called before setDatabase.
     */
    @SneakyThrows
    public void syncDatabase() {
        if (database == null) {
            // This is an explicit check rather than an assertion, so it fails even with assertions
            // off; SneakyThrows lets the checked exception leave without a throws clause.
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "Database for volume \"%s\" not yet initialized", volumeId);
        }

        database.initialize();
    }

    public void releaseDatabase() throws ErrorResponseException {
        if (database == null) {
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, "Database for volume \"%s\" not yet initialized", volumeId);
        }
        database.reset();
    }

    public void putRecord(String key, Callback callback) {
        database.deleteReplica(key, callback);
    }
    
    public void deleteRecord(String key, Callback callback) {
        database.deleteReplicaAsync(key, callback);
    }
    
    /**
     * Reports RETRY before the database is set, so callers can poll during startup.
     */
    public boolean isLeaseHeld() throws ErrorResponseException {
        if (database == null) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, "Database not yet initialized.");
        }
        // Once the database is set, its open state is what this method reports as the lease being
        // held.
        return database.isOpen();
    }
    
    /**
     * Visits updates from the start sequence number and stops after the upper bound.
     */
    public void iterateEntries(LogSequenceNumber fromSequenceNumber, LogSequenceNumber uptoSequenceNumber, CollectionHandler updateVisitor) throws ErrorResponseException {
        // Only the start position reaches the database; the upper bound travels inside the
        // CollectionFilter, which also receives this object and wraps the caller's visitor.
        forEachEntry(fromSequenceNumber, new CollectionFilter(this, uptoSequenceNumber, updateVisitor));
    }
    
    private void forEachEntry(LogSequenceNumber fromSequenceNumber, UpdateVisitor updateVisitor) throws ErrorResponseException {
        assert database != null : "Database has not been set: " + volumeId;
        // Replays updates from fromSequenceNumber through the visitor. The null check here is only
        // an assertion, so with assertions off an unset database throws NullPointerException.
        database.replicate(fromSequenceNumber, updateVisitor);
    }
    
    public void runTransaction(LuceneIndexer prepareWrites) {
        assert database != null : "Database has not been set: " + volumeId;
        // The indexer's asIndexer view is registered with the database, and no result is returned
        // or reported to the caller.
        database.registerDevice(prepareWrites.asIndexer());
    }
    
}
