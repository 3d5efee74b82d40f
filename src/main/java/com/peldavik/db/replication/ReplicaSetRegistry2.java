/*
 * Keeps the current replica set of each database as seen by the owner device, plus a remote view
 * with the owner removed. setReplicaSet stores both views, publishes metrics and notifies the
 * ReplicationManager. removeReplicaSet either forgets the database or keeps it with the EMPTY set;
 * in both cases it drops the remote view and metrics and notifies the manager with nulls. Both
 * maps are concurrent, so readers need no lock, but the two puts are separate steps and a reader
 * may briefly see one updated before the other.
 */
package com.peldavik.db.replication;

import com.peldavik.database.MetricKeys;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;
import com.peldavik.metrics.Metric;
import com.peldavik.proto.Metrics;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReplicaSetRegistry2 {
    private static final ErrorEvent replicaSetsStat = new ErrorEvent("/db/replication/replica_sets", "Current replica sets of all databases");

    private static final Metric replicaCountsStat = new Metric("/db/replication/replica_counts", Metrics.MetricDescription.Unit.NO_UNIT, "Current numbers of replicas of all databases");

    private final DeviceId owner;

    private final ReplicationManager listener;

    private final Map<String, ReplicaSet> replicaSets;

    // Replica sets without the local device.
    private final Map<String, ReplicaSet> remoteReplicaSets;

    public ReplicaSetRegistry2(DeviceId owner, ReplicationManager listener) {
        this.owner = owner;
        this.replicaSets = new ConcurrentHashMap<>();
        this.remoteReplicaSets = new ConcurrentHashMap<>();
        this.listener = listener;
    }

    public ReplicaSet getReplicaSet(String databaseName) {
        return this.replicaSets.get(databaseName);
    }

    public ReplicaSet getRemoteReplicaSet(String databaseName) {
        return this.remoteReplicaSets.get(databaseName);
    }

    public boolean containsDatabase(String databaseName) {
        return this.replicaSets.containsKey(databaseName);
    }

    /**
     * A live key view of the concurrent map; a database removed without markInvalid stays listed.
     */
    public Collection getDatabaseNames() {
        return this.replicaSets.keySet();
    }

    public void setReplicaSet(String databaseName, ReplicaSet replicaSet) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "(d:%s) setting local replica set for database %s to %s", new Object[]{this.owner, databaseName, replicaSet});
        }
        ReplicaSet oldReplicaSet = this.replicaSets.get(databaseName);
        // The replacement is logged at info only when the set actually changes; the maps, metrics
        // and listener are updated either way.
        if ((oldReplicaSet == null) || (!oldReplicaSet.equals(replicaSet))) {


            Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Replacing replica set %s of %s with %s", new Object[]{this.owner, oldReplicaSet, databaseName, replicaSet});
        }

        this.replicaSets.put(databaseName, replicaSet);
        // The remote view keeps the version of the full set.
        ReplicaSet remoteReplicaSet = replicaSet.without(this.owner);
        this.remoteReplicaSets.put(databaseName, remoteReplicaSet);

        replicaSetsStat.set(MetricKeys.forDatabase(databaseName, this.owner.toString()), replicaSet.toString());
        replicaCountsStat.set(MetricKeys.forDatabase(databaseName, this.owner.toString()), replicaSet.getReplicas().size());

        this.listener.onReplicaSetChanged(databaseName, replicaSet, remoteReplicaSet);
    }

    public void removeReplicaSet(String databaseName, boolean markInvalid) {
        ReplicaSet oldReplicaSet;
        // markInvalid true forgets the database, so containsDatabase turns false; false keeps the
        // name mapped to ReplicaSet.EMPTY. Either way getReplicaSetVersion then returns 0.
        if (markInvalid) {
            oldReplicaSet = this.replicaSets.remove(databaseName);
        } else {
            oldReplicaSet = this.replicaSets.put(databaseName, ReplicaSet.EMPTY);
        }
        Logging.logMessage(Logging.LEVEL_INFO, this, "(d:%s) Removed replica set of %s: %s (database deleted: %s)", new Object[]{this.owner, databaseName, oldReplicaSet, Boolean.valueOf(markInvalid)});

        // The remote view is removed in both cases, so getRemoteReplicaSet returns null after any
        // removal.
        this.remoteReplicaSets.remove(databaseName);

        replicaSetsStat.remove(MetricKeys.forDatabase(databaseName, this.owner.toString()));
        replicaCountsStat.remove(MetricKeys.forDatabase(databaseName, this.owner.toString()));

        this.listener.onReplicaSetChanged(databaseName, null, null);
    }

    public long getReplicaSetVersion(String databaseName) {
        ReplicaSet replicaSet = this.replicaSets.get(databaseName);
        // 0 equals ReplicaSet.UNSET_VERSION and is returned for both unknown and emptied
        // databases.
        return replicaSet == null ? 0L : replicaSet.getVersion();
    }
}
