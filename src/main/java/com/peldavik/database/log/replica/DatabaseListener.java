package com.peldavik.database.log.replica;

import com.peldavik.database2.DatabaseState;

/**
 * Told by the databases of a device of their state changes, and asked to pass their replica set
 * listeners on to the replication layer (a no-op where the device is not replicated).
 */
public interface DatabaseListener {

    /**
     * This DatabaseListener is not the one forwardEvent takes; that parameter is the replication
     * layer's type.
     */
    void onStatusChanged(String databaseName, DatabaseState state);

    /** Registers a listener for the replica set changes of the database. */
    void forwardEvent(String databaseName, com.peldavik.db.replication.DatabaseListener listener);
}
