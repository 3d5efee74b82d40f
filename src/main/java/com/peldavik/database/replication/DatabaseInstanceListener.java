package com.peldavik.database.replication;

import com.peldavik.database2.DataStore;
import com.peldavik.database2.ReplicaManager;

/**
 * Told of each database a device's database system instantiates, before the database is used, so
 * a service can attach its per-database parts to it (the metadata service's volume mapper, the
 * registry's replica status).
 */
public interface DatabaseInstanceListener {

    /**
     * Called for each new database instance before it is initialized, with the device's store as
     * dataStore.
     */
    void onDatabaseInstantiated(ReplicaManager replicaManager, DataStore dataStore);
}
