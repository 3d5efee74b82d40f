package com.peldavik.database2;

import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.db.replication.ReplicaStateListener;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The databases of one device: looked up, created and deleted by name. A lookup of a database
 * that does not exist (or is being removed) fails, except findDatabase which returns null.
 */
public interface DataStore {

    /**
     * Fails for a missing or removed database, and when the local device is not in the replica
     * set.
     */
    ReplicaManager getDatabase(String target);

    /** Like getDatabase, without checking that the local device is in the replica set. */
    ReplicaManager getAvailableDatabase(String target);

    /**
     * Returns null instead of failing when the database does not exist or is being removed.
     */
    ReplicaManager findDatabase(String target);

    Collection<String> getDatabaseNames();

    void markInitialized();

    boolean isInitialized();

    void resetInitialized();

    Map<String, ReplicaManager> getAllDatabases();

    ReplicaManager createDatabase(String target, IndexRecord2... preAllocate);

    ReplicaManager createReplicatedDatabase(String target, ReplicaSet replicaSet,
            List<RPC.ReplicaStatus> initialStates, IndexRecord2... preAllocate);

    void recoverEntry(String target);

    boolean deleteDatabase(String target) throws ErrorResponseException;

    void setErrorResponse(String target, boolean result, RPC.RPCHeader.ErrorResponse response);

    String getDeviceId();

    /** Tells the listener of the replica state changes of the database (null: of all databases). */
    void addReplicaStateListener(String databaseName, ReplicaStateListener listener);

    /**
     * Pass the same databaseName used when adding, null for a listener of all databases.
     */
    void removeReplicaStateListener(String databaseName, ReplicaStateListener listener);
}
