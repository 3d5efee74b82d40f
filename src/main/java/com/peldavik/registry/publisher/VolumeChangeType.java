package com.peldavik.registry.publisher;

/**
 * The kinds of change a volume update makes, so that listeners are told only of the kinds that
 * changed.
 */
public enum VolumeChangeType {
    /** Creation, deletion, name and tenant. */
    VOLUME_LIFECYCLE,
    /** Buckets and other S3 metadata. */
    VOLUME_S3,
    /** The timestamps of the last maintenance runs. */
    VOLUME_MAINTENANCE_TIMESTAMPS,
    /** Asynchronous replication (mirroring) state and source. */
    VOLUME_MIRRORING,
    /** The replicas of the volume database. */
    VOLUME_DATABASE_REPLICATION
}
