/*
 * Reports per-device replica state for a database from three metric gauges that the eval engine
 * feeds: the replica role, the name of the running task and the backlog size. Each gauge is
 * wrapped with MAX_METRIC_AGE as its maximum value age. Every lookup builds the same key from the
 * database name and the device id, and a missing value is read as unknown rather than as an error.
 */
package com.peldavik.systemstate;

import com.peldavik.constants.TimeConstant;
import com.peldavik.database.DatabaseLogKeys;
import com.peldavik.db.replication.ReplicaBacklog;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicaSetState;
import com.peldavik.db.task.TaskRunner;
import com.peldavik.monitoring2.MetricGauge;
import com.peldavik.monitoring.EvalEngine;
import com.peldavik.health.values.MetricAge;

import java.util.concurrent.TimeUnit;

public class ReplicaStateMonitor {
    private static final TimeConstant MAX_METRIC_AGE = new TimeConstant(
            "healthManager.databaseReplicaMetrics.maxMetricValueAge", 120L, TimeUnit.SECONDS);

    /**
     * Labels used to select metric series, matching the database-name and device-id parts of
     * metricKey.
     */
    private static final String[] LOOKUP_KEYS = { "device-id", "db" };

    private final MetricGauge roleMetrics;
    private final MetricGauge syncTaskMetrics;
    private final MetricGauge countMetrics;

    public ReplicaStateMonitor(EvalEngine evalEngine) {
        roleMetrics = new MetricGauge(
                new MetricAge(evalEngine.select(ReplicaSetState.replicaStatesMetric.getName(), LOOKUP_KEYS),
                        MAX_METRIC_AGE.getInMs()));
        syncTaskMetrics = new MetricGauge(
                new MetricAge(evalEngine.select(TaskRunner.RUNNING_TASK_NAME.getName(), LOOKUP_KEYS),
                        MAX_METRIC_AGE.getInMs()));
        countMetrics = new MetricGauge(
                new MetricAge(evalEngine.select(ReplicaBacklog.replicaBacklogSize.getName(), LOOKUP_KEYS),
                        MAX_METRIC_AGE.getInMs()));

        // The gauges only receive values after they are registered as consumers of the engine.
        evalEngine.addConsumer(roleMetrics);
        evalEngine.addConsumer(syncTaskMetrics);
        evalEngine.addConsumer(countMetrics);
    }

    public boolean isPrimary(String registryDbName, long deviceId) {
        return getRole(registryDbName, deviceId) == ReplicaRole.PRIMARY;
    }

    public boolean isBackupSyncing(String registryDbName, long deviceId) {
        final ReplicaRole role = getRole(registryDbName, deviceId);
        final String task = getSyncTask(registryDbName, deviceId);
        final Long pendingCount = getPendingCount(registryDbName, deviceId);
        // Any one signal is enough: for example, a primary role with no sync task but a backlog of
        // 3 still returns true.
        return role == ReplicaRole.BACKUP_SYNCING || task != null && task.contains("BackupSyncTask")
                || pendingCount != null && pendingCount > 0;
    }

    /**
     * Scans the role metric keys in map order: a key containing "dirdb" yields "dirdb", and a key
     * such as "host/registry-db-7" yields "registry-db-7"; returns null when no key matches.
     */
    public String getRegistryDbName() {
        for (String key : roleMetrics.getValues().keySet()) {
            if (key.contains("dirdb")) {
                return "dirdb";
            } else if (key.contains("registry-db-")) {
                return key.substring(key.indexOf("registry-db-"));
            }
        }
        return null;
    }

    private ReplicaRole getRole(String registryDbName, long deviceId) {
        String role = (String) roleMetrics.getValue(metricKey(registryDbName, deviceId));
        // A missing role metric gives a null role, so isPrimary returns false for that device.
        if (role == null) {
            return null;
        }
        return ReplicaSetState.parseReplicaRole(role);
    }

    private String getSyncTask(String registryDbName, long deviceId) {
        return (String) syncTaskMetrics.getValue(metricKey(registryDbName, deviceId));
    }

    private Long getPendingCount(String registryDbName, long deviceId) {
        Double pendingCount = (Double) countMetrics.getValue(metricKey(registryDbName, deviceId));
        if (pendingCount == null) {
            return null;
        }
        // The backlog arrives as a Double and is truncated to a long, so 2.9 becomes 2.
        return pendingCount.longValue();
    }

    private static String metricKey(String registryDbName, long deviceId) {
        // Must match the key format under which the gauges store values, or every lookup finds
        // nothing.
        return DatabaseLogKeys.logKey(registryDbName, Long.toString(deviceId));
    }
}
