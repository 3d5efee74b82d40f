package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.conditions.DoubleConstant;
import com.peldavik.health.conditions.Expression;
import com.peldavik.health.store.MetricRegistry;

import java.util.List;

class OldReleaseSensor extends AbstractSensor {
  /**
   * Checks if the deployed release on this cluster is outdated.
   */
  OldReleaseSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());
    // Any value above zero on the old-release metric counts, despite the name.
    final Expression errorIsOne =
        new Comparison(
            store.getMetric("/licensing/old_release", "service-uuid"),
            DoubleConstant.ZERO,
            ComparisonOp.GREATER);
    registerExpression(errorIsOne);
  }
}
