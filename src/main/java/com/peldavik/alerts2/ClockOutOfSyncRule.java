/*
 * Registers one condition per service-uuid that holds when the absolute current drift exceeds
 * CLOCK_DIFF_LIMIT in milliseconds and the registry lists the service's type as CLIENT.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class ClockOutOfSyncRule extends AbstractSensor {

  ClockOutOfSyncRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry, List params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());
    // ABS treats early and late clocks alike: with the 50 ms default, drifts of -60 and 60 both
    // match, while exactly 50 does not because the comparison is strictly greater.
    registerExpression(new com.peldavik.health.values.CompositeCondition(new com.peldavik.health.values.Comparison(
        new com.peldavik.health.values.UnaryArithmeticOperator(registry.select(
            "/timesync/current_drift", "service-uuid"),
            com.peldavik.health.values.UnaryArithmeticType.ABS),
        new com.peldavik.health.values.DoubleConstant2(ClockOutOfSyncAlertType.CLOCK_DIFF_LIMIT.getInMs()),
        com.peldavik.health.values.ComparisonOp.GREATER),
        com.peldavik.health.values.MetricFilter.anyOf(registry.select(
            "/registry/service/type",
                "service-uuid"),
            new String[] { "CLIENT" }),
        "service-uuid", com.peldavik.health.values.ConditionOperator.AND));
  }
}
