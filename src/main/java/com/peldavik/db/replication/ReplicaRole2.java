package com.peldavik.db.replication;

/**
 * The role of a replica as state listeners are told it (see {@link ReplicaStateChange}), mapped
 * from the internal {@link ReplicaRole}.
 */
public enum ReplicaRole2 {
    /**
     * The values ReplicaStateChange.getRole() hands to listeners.
     */
    BACKUP,
    BACKUP_SYNCING,
    PRIMARY_RESETTING,
    PRIMARY,
}
