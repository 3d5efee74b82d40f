package com.peldavik.data.replication2;

/**
 * The role a local file replica plays in its replica set. ANY matches every role where an
 * operation does not care.
 */
public enum ReplicaRole {
    /** Not known yet: the replica has not asked for the lease. */
    UNKNOWN,
    /** The replica waits for the lease to be decided. */
    WAIT_FOR_LEASE,
    /** The replica holds the lease. */
    PRIMARY,
    /** Another replica holds the lease. */
    BACKUP,
    /** The replica failed and takes no operations. */
    FAILED,
    /**
     * ANY is a wildcard for matching roles, not a state a replica is in.
     */
    ANY;

    /** Metric label of the role, e.g. "role=primary". */
    public String getMetricQualifier() {
        // name() is upper case; e.g. WAIT_FOR_LEASE gives "role=wait_for_lease".
        return "role=" + name().toLowerCase();
    }
}
