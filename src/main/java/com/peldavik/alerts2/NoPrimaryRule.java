/*
 * Registers one condition per db that joins two parts with AND. The first part selects dbs whose
 * databases metric, aged with the 90-second bound, has the value "V". The second part merges two
 * filters over the replica-state metric, selected with DEVICE_AND_DB_PARAMS. The first filter
 * picks states other than PRIMARY; the second picks states equal to PRIMARY_RESETTING.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.db.replication.ReplicaRole;
import com.peldavik.db.replication.ReplicaSetState;

import java.util.List;

class NoPrimaryRule extends AbstractSensor {

  NoPrimaryRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry, List params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());
    com.peldavik.health.values.MetricFilter instantiatedDatabases = com.peldavik.health.values.MetricFilter.anyOf(
        new com.peldavik.health.values.MetricAge(
            registry.select(VolumeMetricsUpdater.DATABASES_METRIC.getName(),
            "db"), NoPrimaryAlertType.NO_PRIMARY_TIMEOUT_MS),
            new String [] { "V" });
    // The OR merge groups by db, so a replica that is PRIMARY_RESETTING counts the same as one
    // that is not PRIMARY at all.
    com.peldavik.health.values.OrMerge instantiatedPrimaries =
        new com.peldavik.health.values.OrMerge(com.peldavik.health.values.MetricFilter.anyOfNegated(
            new com.peldavik.health.values.Metric(registry.select(
                ReplicaSetState.replicaStatesMetric.getName(),
                DEVICE_AND_DB_PARAMS), "db"), new String[]{ReplicaRole.PRIMARY.toString()}),
            com.peldavik.health.values.MetricFilter.anyOf(new com.peldavik.health.values.Metric(
                registry.select(
                ReplicaSetState.replicaStatesMetric.getName(), DEVICE_AND_DB_PARAMS), "db"),
            new String[] { ReplicaRole.PRIMARY_RESETTING.toString() }), "db");
    registerExpression(new com.peldavik.health.values.CompositeCondition(instantiatedDatabases,
            instantiatedPrimaries, "db", com.peldavik.health.values.ConditionOperator.AND));
  }
}
