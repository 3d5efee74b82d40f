package com.peldavik.registry.database.virtualip;

import com.peldavik.proto.VIRTUALIP;

/**
 * A virtual IP with its lease as of a point in time: owned while its lease is valid, else free.
 */
public class VirtualIpRecord {

    private final String ip;
    private final VIRTUALIP.VirtualIpLease lease;
    private final long now;

    VirtualIpRecord(String ip, VIRTUALIP.VirtualIpLease lease, long now) {
        this.ip = ip;
        this.lease = lease;
        this.now = now;
    }

    public String getIp() {
        return ip;
    }

    public boolean isUnowned() {
        // A lease ending exactly now is already free, and so is one with an empty owner.
        return lease == null || lease.getOwner().isEmpty() || lease.getValidUntilMs() <= now;
    }

    public String getOwner() {
        // Returns the recorded owner even of an expired lease; empty without a lease.
        return lease == null ? "" : lease.getOwner();
    }

    /** A free IP may be taken by anyone, an owned one only by its owner. */
    public boolean allowsRequestor(String requestor) {
        return isUnowned() || getOwner().equals(requestor);
    }

    /** The time left of the lease. */
    public long getDelayMs() {
        // Example: validUntil 21000 and now 15000 give 6000; a free IP gives 0, never a negative
        // delay.
        return isUnowned() ? 0 : lease.getValidUntilMs() - now;
    }

    @Override
    public String toString() {
        return isUnowned() ? ip + " (free)"
                : ip + " owned by " + lease.getOwner() + " for " + getDelayMs() + " ms"
                        + (lease.getLeaseSubject().isEmpty() ? "" : " (" + lease.getLeaseSubject() + ")");
    }
}
