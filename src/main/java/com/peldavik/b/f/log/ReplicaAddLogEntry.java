/*
 * Records a change to a database's replica set that adds one replica, keeping the added replica id
 * together with the resulting set and its version. The public constructor builds the entry from a
 * live ReplicaSet so it can be written. The protected one rebuilds it from a parsed
 * DBDATAMODEL.LogEntry, which LogEntry.deserialize chooses when hasReplicaAddRecord is set. When
 * LogEntry.prepareMessage builds the frame, addPayloadField writes the id, version and set into
 * field 8, so all three values survive a round trip.
 */
package com.peldavik.b.f.log;

import com.peldavik.proto.DBDATAMODEL;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DBDATAMODEL.ReplicaAddLogRecord;

/**
 * Represents a change of a replica set by adding a replica.
 * This class contains both, the new replica set, and the uuid
 * of the added replica.
 */
public class ReplicaAddLogEntry extends ReplicaLogEntry {
    public ReplicaAddLogEntry(String databaseUuid, long primaryDeviceId, ReplicaSet newReplicaSet, String addedReplicaUuid) {
        super(databaseUuid, primaryDeviceId, newReplicaSet);
        this.replicaUuid = addedReplicaUuid;

        // Only checked with assertions enabled: the id is parsed as a long device id, and the new
        // set must already contain it.
        assert newReplicaSet.containsDevice(Long.parseLong(addedReplicaUuid));
    }

    protected ReplicaAddLogEntry(DBDATAMODEL.LogEntry logEntry, ReplicaFactory replicaFactory) {
        // The set is rebuilt from the record's new replica set, but the version comes from the
        // record's own version field.
        super(logEntry, logEntry.getReplicaAddRecord().getNewReplicaSet(), logEntry.getReplicaAddRecord().getVersion(), replicaFactory);
        DBDATAMODEL.ReplicaAddLogRecord replicaAddRecord = logEntry.getReplicaAddRecord();
        this.replicaUuid = replicaAddRecord.getReplicaUuid();

        // Without a stored set, the rebuilt set comes from the protobuf default message, so the
        // membership and version checks are skipped.
        if (replicaAddRecord.hasNewReplicaSet()) {
            assert(version == replicaSet.getVersion());
            assert(replicaSet.containsDevice(Long.parseLong(replicaUuid)));
        }
    }

    public String getAddedReplicaUuid() {
        return replicaUuid;
    }

    @Override
    public boolean addsReplica(String replicaUuid) {
        // This is an exact string match against the added id.
        return this.replicaUuid.equals(replicaUuid);
    }

    @Override
    public boolean removesReplica(String replicaUuid) {
        return false;
    }

    @Override
    public String getReplicaUuid() {
        return replicaUuid;
    }

    @Override
    public LogEntryType getEntryType() {
        return LogEntryType.REPLICA_ADD;
    }

    @Override
    public String toString() {
        return super.toString() + "/+d:" + replicaUuid + ",v=" + version + ",=" + replicaSet;
    }

    @Override
    public String describe() {
        return super.describe() + "/+d:" + replicaUuid + ",v=" + version + ",=" + replicaSet;
    }

    @Override
    protected void addPayloadField() {
        // Each value written here is read back by the protected constructor.
        DBDATAMODEL.ReplicaAddLogRecord replicaAddLogRecord
                = DBDATAMODEL.ReplicaAddLogRecord.newBuilder()
                .setReplicaUuid(replicaUuid)
                .setVersion(version)
                .setNewReplicaSet(replicaSet.toProto())
                .build();
        // Field 8 of DBDATAMODEL.LogEntry. deserialize tells this entry apart by
        // hasReplicaAddRecord.
        messageBuilder.addField(8, replicaAddLogRecord);
    }

    private final String replicaUuid;
}
