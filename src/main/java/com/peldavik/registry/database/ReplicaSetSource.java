package com.peldavik.registry.database;

import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;

/**
 * The replica set of the registry database (its devices), as the local replica knows it.
 */
public class ReplicaSetSource {

    private final Database database;

    public ReplicaSetSource(Database database) {
        this.database = database;
    }

    /** The current replica set (pending replicas not included). */
    public ReplicaSet getReplicaSet() throws ErrorResponseException {
        // false leaves pending replicas out. Errors from the store pass to the caller.
        return database.getStore().getReplicaSet(false);
    }
}
