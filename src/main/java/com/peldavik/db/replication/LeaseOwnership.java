/*
 * Where a database lease is held relative to this device.
 */
package com.peldavik.db.replication;

public enum LeaseOwnership {
    LOCAL,
    REMOTE,
    UNKNOWN,
}
