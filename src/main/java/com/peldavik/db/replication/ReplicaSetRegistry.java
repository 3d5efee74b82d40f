package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.b.f.replica.LogBatch;
import com.peldavik.foundation.concurrent.Callback;

import java.util.List;

/**
 * Replica set lookup and update per database; getBackupReplicaSet and getReplicaSet may differ in how
 * they handle a missing set.
 */
public interface ReplicaSetRegistry {
    public abstract ReplicaSet getBackupReplicaSet(String databaseName);

    public abstract ReplicaSet getReplicaSet(String databaseName);

    public abstract void sendReplicaSet(String databaseName, DeviceId replicaToAdd, LogSequenceNumber lsn,
            ReplicaSet replicaSet, long replicaSetVersion, Callback callback);

    public abstract void updateReplicaSet(LogBatch request, ReplicaSet replicas,
            List<LogSequenceNumber> successfulUpdates);

    public abstract void requestReplicaSetRefresh(LogBatch request, Callback callback);
}
