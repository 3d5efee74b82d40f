package com.peldavik.db.replication;

/**
 * Is told when the replica set of a database changes on the local device.
 */
public interface DatabaseListener {

    /**
     * oldReplicaSet is the set as it was before the change.
     */
    void onReplicaSetChanged(String databaseName, ReplicaSet oldReplicaSet);
}
