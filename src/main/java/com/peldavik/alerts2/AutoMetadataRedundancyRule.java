/*
 * Builds the one condition this sensor evaluates: the metadata replication factor metric from
 * AutoPoliciesProvider, compared with 1.0.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class AutoMetadataRedundancyRule extends AbstractSensor {

  AutoMetadataRedundancyRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry, List params) {
    super(type, registry, params);
    // Any parameter throws IllegalArgumentException before the expression is registered.
    Preconditions.checkArgument(params.isEmpty());
    // A factor of 1.0 or less means a single copy, which is no redundancy.
    registerExpression(new com.peldavik.health.values.Comparison(registry.select(
        com.peldavik.registry.policies.AutoPoliciesProvider.metadataReplicationFactorMetric
            .getName()), new com.peldavik.health.values.DoubleConstant2(1.0),
        com.peldavik.health.values.ComparisonOp.SMALLER_OR_EQUAL));
  }
}
