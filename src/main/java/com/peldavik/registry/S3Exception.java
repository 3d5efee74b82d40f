package com.peldavik.registry;

import com.peldavik.database.config.DatabaseConfig;
import com.peldavik.database2.ReplicaManager;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.Database;
import com.peldavik.registry.database.ReplicaSetSource;
import com.peldavik.registry.database.TableRegistry;

/**
 * The replica set of a registry database that is not replicated: the database system has no
 * replication manager to ask, so the set is the one the local database records itself.
 */
public class S3Exception extends ReplicaSetSource {

    private final Database database;

    public S3Exception(TableRegistry tables, Database database, DatabaseConfig config) {
        super(database);
        this.database = database;
    }

    /**
     * Fails with RETRY rather than returning null, so callers retry until the local database
     * records a replica set.
     */
    @Override
    public ReplicaSet getReplicaSet() throws ErrorResponseException {
        // Only a com.peldavik.database2.Database store can report a replica set; any other store
        // is treated as not initialized.
        ReplicaManager store = database.getStore();
        ReplicaSet replicaSet = store instanceof com.peldavik.database2.Database
                ? ((com.peldavik.database2.Database) store).currentReplicaSet()
                : null;
        if (replicaSet == null) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY, "registry database is not initialized yet");
        }
        return replicaSet;
    }
}
