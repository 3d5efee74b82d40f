package com.peldavik.registry.database.accounting;

import com.peldavik.proto.FEDERATION.RemoteClusterConfiguration;
import com.peldavik.registry.database.Table2;

import java.util.Collections;
import java.util.List;

/**
 * The clusters of the federation (the remote clusters table, keyed by cluster uuid): this
 * cluster's own entry and the ones of the clusters it knows.
 */
public class FederationDatabase {

    private final Table2<RemoteClusterConfiguration> clusters;
    /** The uuid the local cluster's entry was last saved under. */
    private volatile String localClusterUuid;

    public FederationDatabase(Table2 clusters) {
        this.clusters = clusters;
    }

    public List<RemoteClusterConfiguration> getConfigurations() {
        return clusters.listAll();
    }

    /** Stores the cluster's entry; the local cluster's entry replaces the one saved before. */
    public synchronized void saveConfiguration(RemoteClusterConfiguration cluster, boolean isLocal) {
        if (isLocal) {
            // The local entry follows its uuid: when the uuid changes, the entry under the old one
            // is deleted, and the same uuid is simply overwritten. Until the first local save
            // there is nothing to delete.
            if (localClusterUuid != null && !localClusterUuid.equals(cluster.getUuid())) {
                clusters.delete(localClusterUuid);
            }
            localClusterUuid = cluster.getUuid();
        }
        clusters.store(cluster.getUuid(), cluster);
    }

    /** The registry addresses ("host:port") of the cluster; none for an unknown or removed one. */
    public List<String> getRegistries(String clusterUuid) {
        RemoteClusterConfiguration cluster = clusters.get(clusterUuid);
        // A cluster marked removed stays in the table but yields no registries.
        if (cluster == null || cluster.getRemoved()) {
            return Collections.emptyList();
        }
        return cluster.getRegistryList();
    }

    public void removeConfiguration(String clusterUuid) {
        clusters.delete(clusterUuid);
    }
}
