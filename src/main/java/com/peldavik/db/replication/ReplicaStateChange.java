package com.peldavik.db.replication;

import com.peldavik.replication.log.LogSequenceNumber;

/**
 * The replication state of a database replica on a device at one moment, as handed to
 * {@link ReplicaStateListener}s.
 */
public interface ReplicaStateChange {

    /**
     * A numeric device id, unlike the string id of the store.
     */
    long getDeviceId();

    String getDatabaseName();

    /**
     * The mapped role for listeners, not the internal ReplicaRole.
     */
    ReplicaRole2 getRole();

    boolean isLeaseValid();

    /** The device holding the lease, or null when none is known. */
    Long getLeaseDeviceId();

    /** The first LSN of the epoch while primary, else null. */
    LogSequenceNumber getEpochCounter();
}
