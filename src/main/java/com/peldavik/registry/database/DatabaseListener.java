package com.peldavik.registry.database;

import com.peldavik.db.replication.ReplicaSet;
import com.peldavik.proto.DIRTYPES;

/**
 * Is told when the local registry database replicas gain or lose the primary
 * role and when the replica set changes. Each listener overrides what it needs.
 */
public interface DatabaseListener {

    /**
     * @param sequenceNumber the sequence number at which the local replica became primary; null
     *     while not primary
     */
    default void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
    }

    /** Called when the local role has changed; on the listener executor. */
    default void onRoleChanged(boolean isPrimary) {
    }

    /** Never called with an empty or unknown replica set. */
    default void onReplicaSetChanged(ReplicaSet replicaSet, boolean isPrimary) {
    }
}
