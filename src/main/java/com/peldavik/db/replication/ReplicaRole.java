/*
 * Replication role of a local database replica, held in ReplicaStatus.
 */
package com.peldavik.db.replication;

public enum ReplicaRole {
    BACKUP,
    BACKUP_SYNCING,
    PRIMARY_RESETTING,
    PRIMARY,
}
