/*
 * Registers one condition per db for volumes whose replica count is above zero but below the
 * configured replication factor, and whose replication factor is itself above zero. The three
 * comparisons are joined with AND on the db attribute, so each db is judged only against its own
 * factor.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class InsufficientReplicasRule extends AbstractSensor {

  InsufficientReplicasRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry,
      List params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());
    // Example: 2 replicas with factor 3 matches; 0 replicas does not, since the first comparison
    // needs a positive count; 3 of 3 does not, since SMALLER is strict.
    com.peldavik.health.values.CompositeCondition instantiatedDatabases
        = new com.peldavik.health.values.CompositeCondition(
        new com.peldavik.health.values.Comparison(registry.select(
            "/db/replication/replica_counts", "db"),
            com.peldavik.health.values.DoubleConstant2.ZERO, com.peldavik.health.values.ComparisonOp.GREATER),
        new com.peldavik.health.values.Comparison(registry.select(
            "/db/replication/replica_counts", "db"),
            registry.select("/registry/volume/replication_factor", "db"),
            com.peldavik.health.values.ComparisonOp.SMALLER),
        "db", com.peldavik.health.values.ConditionOperator.AND);
    // Also requires that the db's configured replication factor is greater than zero.
    com.peldavik.health.values.Comparison instantiatedComparator = new com.peldavik.health.values.Comparison(
        registry.select("/registry/volume/replication_factor", "db"),
        com.peldavik.health.values.DoubleConstant2.ZERO, com.peldavik.health.values.ComparisonOp.GREATER);

    registerExpression(new com.peldavik.health.values.CompositeCondition(instantiatedDatabases, instantiatedComparator, "db",
        com.peldavik.health.values.ConditionOperator.AND));
  }
}
