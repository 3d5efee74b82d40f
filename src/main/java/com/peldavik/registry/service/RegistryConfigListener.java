package com.peldavik.registry.service;

/**
 * Is told when a replicated registry table (ReplicaTable) has been updated.
 */
public interface RegistryConfigListener {

    /**
     * Called after each successful fetch of the table, even when no row changed.
     */
    void onTableUpdated(ReplicaTable table);
}
