package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.conditions.DoubleConstant;
import com.peldavik.health.conditions.Expression;
import com.peldavik.health.conditions.MathExpression;
import com.peldavik.health.conditions.MathOperation;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.store.MetricRegistry;

import java.util.List;

class ClockSyncSensor extends AbstractSensor {

  ClockSyncSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());

    // The absolute value makes the check cover clocks that run ahead as well as behind.
    final Expression largeDrift =
        new Comparison(new MathExpression(store.getMetric("/timesync/current_drift",
            SERVICE_UUID_PARAM),
            MathOperation.ABS),
            new DoubleConstant(ClockSyncSensorType.MAX_LOCAL_GLOBAL_DIFF.getInMs()),
            ComparisonOp.GREATER);

    // Client services are left out of the drift check.
    final Expression regOnly =
        MetricFilter.matchesNone(store.getMetric("/registry/service/type",
                SERVICE_UUID_PARAM),
            new String[]{"CLIENT"});
    // Joined per service UUID, so drift and type must belong to the same service.
    final Expression largeDriftForNonRegistry =
        new CompositeCondition(largeDrift, regOnly, SERVICE_UUID_PARAM, ConditionOperator.AND);
    registerExpression(largeDriftForNonRegistry);
  }
}
