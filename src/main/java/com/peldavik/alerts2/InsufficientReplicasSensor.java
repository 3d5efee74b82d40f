/*
 * Alerts on services whose registry replica count is positive but below a required number given as
 * the only parameter. Two comparisons on the per-service replica count are joined with AND by
 * service uuid.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class InsufficientReplicasSensor extends AbstractSensor {
  /** Checks that expected number of replicas is registered */
  InsufficientReplicasSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    // Exactly one parameter is allowed; any other count throws IllegalArgumentException before it
    // is parsed.
    Preconditions.checkArgument(params.size() == 1);
    long requiredNumReplicas = Long.parseLong(params.get(0));

    // A count of 0 is left out, so only services that report at least one replica can alert.
    ValueFilter countIsGreaterThanZero =
        new Comparison(
            store.select("/registry/replica_count", SERVICE_UUID_PARAM),
            DoubleConstant2.ZERO,
            ComparisonOp.GREATER);
    ValueFilter countIsSmallerThanRequired =
        new Comparison(
            store.select("/registry/replica_count", SERVICE_UUID_PARAM),
            new DoubleConstant2(requiredNumReplicas),
            ComparisonOp.SMALLER);
    // With 3 required, a count of 2 matches, while 0 and 3 do not.
    ValueFilter insufficientReplicasCondition =
        new CompositeCondition(
            countIsGreaterThanZero, countIsSmallerThanRequired, SERVICE_UUID_PARAM, ConditionOperator.AND);

    registerExpression(insufficientReplicasCondition);
  }
}
