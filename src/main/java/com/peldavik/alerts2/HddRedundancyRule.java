/*
 * Builds the HDD redundancy condition: the HDD replication factor metric from
 * AutoPoliciesProvider, compared with 1.0.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class HddRedundancyRule extends AbstractSensor {

  HddRedundancyRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry, List params) {
    super(type, registry, params);
    // A non-empty parameter list throws IllegalArgumentException before anything is registered.
    Preconditions.checkArgument(params.isEmpty());
    // Fires at 1.0 or less, meaning at most one copy on HDDs.
    registerExpression(new com.peldavik.health.values.Comparison(registry.select(
        com.peldavik.registry.policies.AutoPoliciesProvider.replicationFactorHddMetric.getName()),
        new com.peldavik.health.values.DoubleConstant2(1.0),
        com.peldavik.health.values.ComparisonOp.SMALLER_OR_EQUAL));
  }
}
