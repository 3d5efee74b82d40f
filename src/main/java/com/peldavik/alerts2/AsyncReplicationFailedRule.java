/*
 * Registers one condition, keyed by db, that holds where the no_logs_available async replication
 * metric is at least 1.0. The metric is selected with the hostname and db attributes.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class AsyncReplicationFailedRule extends AbstractSensor {
  AsyncReplicationFailedRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry,
      List params) {
    super(type, registry, params);
    // Any parameter makes construction throw IllegalArgumentException.
    Preconditions.checkArgument(params.isEmpty());
    registerExpression(new com.peldavik.health.values.Comparison(new com.peldavik.health.values.Metric(
            registry.select(
            "/async_replication/db/no_logs_available",
            "hostname", "db"), "db"),
        new com.peldavik.health.values.DoubleConstant2(1.0), com.peldavik.health.values.ComparisonOp.GREATER_OR_EQUAL));
  }
}
