/*
 * Copies a ReplicaSetState into an immutable view for state listeners. Device ids become longs,
 * the role is mapped to ReplicaRole2, and an epoch counter is kept only for a primary. Values are
 * captured once in the constructor, so later state changes do not show.
 */
package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.foundation.logging.Logging;

class ReplicaStateSnapshot implements ReplicaStateChange {

    private final long deviceId;
    private final String databaseName;
    private final Long leaseDeviceId;
    private final ReplicaRole2 role;
    private final LeaseOwnership leaseOwnership;
    private final LogSequenceNumber epochCounter;

    ReplicaStateSnapshot(ReplicaSetState replicaState, String deviceId) {
        // Throws NumberFormatException if this device id, or the lease holder below, is not a
        // decimal long.
        this.deviceId = Long.parseLong(deviceId);
        this.databaseName = replicaState.getDatabaseName();
        String leaseDeviceIdString = replicaState.getState().getLeaseDeviceId();
        this.leaseDeviceId = leaseDeviceIdString != null ? Long.parseLong(leaseDeviceIdString) : null;
        this.role = ReplicaStateSnapshot.toRoleEnum(replicaState.getState().getRole());
        this.leaseOwnership = replicaState.getState().getLeaseOwnership();
        // For a primary, the counter is built from getEpoch and 1; when the lease is not local,
        // getEpoch supplies -1.
        this.epochCounter = replicaState.getState().getRole() == ReplicaRole.PRIMARY ? new LogSequenceNumber(replicaState.getEpoch(),1) : null;
        // A primary whose lease holder is missing, not local, or another device is only logged;
        // the snapshot is still built.
        if (replicaState.getState().getRole() == ReplicaRole.PRIMARY && (leaseDeviceId == null || leaseOwnership !=LeaseOwnership.LOCAL || !leaseDeviceId.equals(this.deviceId)) ) {
            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Database %s just became primary, but already lost the lease again. State is %s.", this.deviceId, this.databaseName, replicaState);
        }
    }

    private static ReplicaRole2 toRoleEnum(ReplicaRole role) {
        switch (role) {
            case PRIMARY: return ReplicaRole2.PRIMARY;
            case BACKUP: return ReplicaRole2.BACKUP;
            case BACKUP_SYNCING: return ReplicaRole2.BACKUP_SYNCING;
            case PRIMARY_RESETTING: return ReplicaRole2.PRIMARY_RESETTING;
            default: return null;
        }
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public ReplicaRole2 getRole() {
        return role;
    }

    @Override
    public boolean isLeaseValid() {
        // A lease counts as valid whenever its owner is known, either LOCAL or REMOTE.
        return leaseOwnership != LeaseOwnership.UNKNOWN;
    }

    @Override
    public Long getLeaseDeviceId() {
        return leaseDeviceId;
    }

    @Override
    public LogSequenceNumber getEpochCounter() {
        return epochCounter;
    }

    @Override
    public String toString() {
        return leaseDeviceId+"/"+leaseOwnership+"/"+role;
    }
}
