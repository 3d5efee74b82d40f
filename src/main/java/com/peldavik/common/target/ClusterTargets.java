package com.peldavik.common.target;

import com.peldavik.rpc.RpcTargets;

/**
 * Registry targets of other clusters: "registry:" followed by a cluster's uuid names the registry
 * of that cluster; "registry:" alone names this cluster's own.
 */
public final class ClusterTargets {

    private ClusterTargets() {
    }

    /** The cluster uuid a registry target names, or null for this cluster's registry (or another target). */
    public static String clusterUuid(String target) {
        // A null target, or one without the registry prefix, names no other cluster's registry.
        if (target == null || !target.startsWith(RpcTargets.REGISTRY_PREFIX)) {
            return null;
        }
        // E.g. "registry:" + uuid gives the uuid; "registry:" alone leaves an empty string, which
        // maps to null.
        String uuid = target.substring(RpcTargets.REGISTRY_PREFIX.length());
        return uuid.isEmpty() ? null : uuid;
    }
}
