/*
 * Flags services whose clock drift, taken as an absolute value, exceeds the maximum allowed
 * difference, excluding services registered as clients. Two per-service filters are built and
 * joined with AND by service uuid, and the joined condition is the sensor's only expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.health.values.UnaryArithmeticOperator;
import com.peldavik.health.values.UnaryArithmeticType;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ClockSyncSensor extends AbstractSensor {

  ClockSyncSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());

    // Taking ABS makes drift in both directions count: a drift of -7 against a limit of 5 becomes
    // 7 and matches, while 5 itself does not, since the test is strictly greater.
    final ValueFilter largeDrift =
        new Comparison(new UnaryArithmeticOperator(store.select("/timesync/current_drift",
            SERVICE_UUID_PARAM),
            UnaryArithmeticType.ABS),
            new DoubleConstant2(ClockSyncSensorType.MAX_LOCAL_GLOBAL_DIFF.getInMs()),
            ComparisonOp.GREATER);

    // Client services are left out of the drift check.
    final ValueFilter regOnly =
        MetricFilter.anyOfNegated(store.select("/registry/service/type",
                SERVICE_UUID_PARAM),
            new String[]{"CLIENT"});
    // Both filters are matched on the service uuid label, so a service alerts only if it has a
    // large drift and is not a client.
    final ValueFilter largeDriftForNonRegistry =
        new CompositeCondition(largeDrift, regOnly, SERVICE_UUID_PARAM, ConditionOperator.AND);
    registerExpression(largeDriftForNonRegistry);
  }
}
