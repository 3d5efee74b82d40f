/*
 * Declares per-database replication operations: looking up a database's replica set and its state,
 * starting replication of log entries to a target device, and a lease check that throws
 * ErrorResponseException.
 */
package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.db.task.ReplicationTask;
import com.peldavik.foundation.ErrorResponseException;

public interface ReplicationManager2 {

    public abstract ReplicaSetState getReplica(String databaseName) throws ErrorResponseException;

    ReplicationTask startReplication(String databaseName, LogSequenceNumber firstLsn, DeviceId targetDevice,
            ReplicaSetState state);

    /**
     * Like startReplication, but also bounds the range with lastLsn.
     */
    ReplicationTask startReplicationRange(String databaseName, LogSequenceNumber firstLsn, LogSequenceNumber lastLsn,
            DeviceId targetDevice, ReplicaSetState state);

    public abstract ReplicaSet getReplicaSet(String databaseName);

    /**
     * Throws unless the database's lease state allows serving a request.
     */
    void ensureLease(String databaseName, ReplicaSetState state) throws ErrorResponseException;

}
