/*
 * Records a change to a database's replica set that removes one replica, keeping the removed
 * replica id together with the resulting set and its version. The public constructor builds the
 * entry from a live ReplicaSet so it can be written. The protected one rebuilds it from a parsed
 * DBDATAMODEL.LogEntry, which LogEntry.deserialize chooses when hasReplicaRemoveRecord is set.
 * When LogEntry.prepareMessage builds the frame, addPayloadField writes the id, version and set
 * into field 9, so all three values survive a round trip.
 */
package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL.ReplicaRemoveLogRecord;

/**
 * Represents a change of a replica set by removing a replica.
 * This class contains both, the new replica set, and the uuid
 * of the removed replica.
 */
public class ReplicaRemoveLogEntry extends ReplicaLogEntry {
    public ReplicaRemoveLogEntry(String databaseUuid, long primaryDeviceId, ReplicaSet newReplicaSet, String removedReplicaUuid) {
        super(databaseUuid, primaryDeviceId, newReplicaSet);
        this.replicaUuid = removedReplicaUuid;

        // Only checked with assertions enabled: the id is parsed as a long device id, and the new
        // set must no longer contain it.
        assert !newReplicaSet.containsDevice(Long.parseLong(removedReplicaUuid));
    }

    protected ReplicaRemoveLogEntry(DBDATAMODEL.LogEntry logEntry, ReplicaFactory replicaFactory) {
        // The set is rebuilt from the record's new replica set, but the version comes from the
        // record's own version field.
        super(logEntry, logEntry.getReplicaRemoveRecord().getNewReplicaSet(), logEntry.getReplicaRemoveRecord().getVersion(), replicaFactory);
        DBDATAMODEL.ReplicaRemoveLogRecord replicaRemoveRecord = logEntry.getReplicaRemoveRecord();
        this.replicaUuid = replicaRemoveRecord.getReplicaUuid();

        // Without a stored set, the rebuilt set comes from the protobuf default message, so the
        // version and absence checks are skipped.
        if (replicaRemoveRecord.hasNewReplicaSet()) {
            assert(version == replicaSet.getVersion());
            assert(!replicaSet.containsDevice(Long.parseLong(replicaUuid)));
        }
    }

    public String getRemovedReplicaUuid() {
        return replicaUuid;
    }

    @Override
    public boolean addsReplica(String replicaUuid) {
        return false;
    }

    @Override
    public boolean removesReplica(String replicaUuid) {
        // This is an exact string match against the removed id.
        return this.replicaUuid.equals(replicaUuid);
    }

    @Override
    public String getReplicaUuid() {
        return replicaUuid;
    }

    @Override
    public LogEntryType getEntryType() {
        return LogEntryType.REPLICA_REMOVE;
    }

    @Override
    public String toString() {
        return super.toString() + "/-d:" + replicaUuid + ",v=" + version + ",=" + replicaSet;
    }

    @Override
    public String describe() {
        return super.describe() + "/-d:" + replicaUuid + ",v=" + version + ",=" + replicaSet;
    }

    @Override
    protected void addPayloadField() {
        // Each value written here is read back by the protected constructor.
        DBDATAMODEL.ReplicaRemoveLogRecord replicaRemoveLogRecord
                = DBDATAMODEL.ReplicaRemoveLogRecord.newBuilder()
                .setReplicaUuid(replicaUuid)
                .setVersion(version)
                .setNewReplicaSet(replicaSet.toProto())
                .build();
        // Field 9 of DBDATAMODEL.LogEntry. deserialize tells this entry apart by
        // hasReplicaRemoveRecord.
        messageBuilder.addField(9, replicaRemoveLogRecord);
    }

    private final String replicaUuid;
}
