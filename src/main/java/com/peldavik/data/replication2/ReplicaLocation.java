package com.peldavik.data.replication2;

import com.peldavik.data.EcMetadata;

/**
 * A replica's location together with its primary flag.
 */
public class ReplicaLocation {
    /**
     * Immutable pair; the primary flag is fixed at construction and only code in this package can
     * create one.
     */
    public final EcMetadata location;
    public final boolean primary;
    ReplicaLocation(EcMetadata location, boolean primary) {
        this.location = location;
        this.primary = primary;
    }
}
