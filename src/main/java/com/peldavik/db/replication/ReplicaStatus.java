/*
 * Immutable pairing of a lease with this replica's role. The lease ownership is worked out once,
 * at construction, from the lease holder and the local device id.
 */
package com.peldavik.db.replication;

import com.peldavik.flease.Lease;

public class ReplicaStatus {
    final Lease lease;
    private final LeaseOwnership ownership;
    final  ReplicaRole role;

    public ReplicaStatus(Lease lease, ReplicaRole role, String localDeviceId) {
        this.lease = lease;
        this.role = role;
        // An invalid lease, or one without a holder, gives UNKNOWN; otherwise a holder equal to
        // the local id is LOCAL and any other holder is REMOTE.
        if (!lease.isValid() || lease.getHolder() == null) {
            ownership = LeaseOwnership.UNKNOWN;
        }else if (localDeviceId.equals(lease.getHolder())) {
            ownership = LeaseOwnership.LOCAL;
        } else {
            ownership = LeaseOwnership.REMOTE;
        }

    }

    public LeaseOwnership getLeaseOwnership() {
        return ownership;
    }

    public String getLeaseDeviceId() {
        return lease.getHolder();
    }

    public ReplicaRole getRole() {
        return role;
    }

    public boolean isValid() {
        return lease.isValid();
    }

    @Override
    public String toString() {
        return lease.toString()+"/"+ownership+"/"+role;
    }
}
