/*
 * Alerts on any service whose old-release licensing metric is above zero. The single comparison is
 * the sensor's only expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class OldReleaseSensor extends AbstractSensor {
  /**
   * Checks if the deployed release on this cluster is outdated.
   */
  OldReleaseSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());
    // Any value greater than 0 matches, not only 1. The literal label is the same string as
    // SERVICE_UUID_PARAM.
    final ValueFilter errorIsOne =
        new Comparison(
            store.select("/licensing/old_release", "service-uuid"),
            DoubleConstant2.ZERO,
            ComparisonOp.GREATER);
    registerExpression(errorIsOne);
  }
}
