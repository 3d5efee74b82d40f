/*
 * Shared base for log entries that change a database's replica set. It holds the resulting set and
 * the set version at which the change applies. Subclasses name the affected replica and say
 * whether it was added or removed.
 */
package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;

public abstract class ReplicaLogEntry extends LogEntry {
    protected ReplicaLogEntry(String databaseUuid, long primaryDeviceId, ReplicaSet newReplicaSet) {
        super(databaseUuid, primaryDeviceId);

        // For a newly created entry, the version always equals the set's own version.
        version = newReplicaSet.getVersion();
        replicaSet = newReplicaSet;
    }

    /**
     * The set keeps the version stored in the proto set, while version is passed in separately, so
     * the two can differ. Subclasses assert that they match.
     */
    protected ReplicaLogEntry(DBDATAMODEL.LogEntry logEntry, DBDATAMODEL.ReplicaSet logReplicaSet, long version, ReplicaFactory replicaFactory) {
        super(logEntry);

        replicaSet = new ReplicaSet(replicaFactory, logReplicaSet.getReplicaUuidsList(), logReplicaSet.getVersion());
        this.version = version;
    }

    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    public long getVersion() {
        return version;
    }

    public abstract String getReplicaUuid();

    public abstract boolean addsReplica(String replicaUuid);

    public abstract boolean removesReplica(String replicaUuid);

    protected final ReplicaSet replicaSet;
    /** Replica set version at which the change was made. */
    protected final long version;
}
