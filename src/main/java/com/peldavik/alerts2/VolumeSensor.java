/*
 * Alerts per device and database when the checkpoint metric named by TooManyCheckpointsRule
 * exceeds 1.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class VolumeSensor extends AbstractSensor {

  VolumeSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);

    Preconditions.checkArgument(params.isEmpty());
    // GREATER than 1.0 means a value of 1 does not match, while 2 does.
    registerExpression(
        new Comparison(
            store.select(TooManyCheckpointsRule.METRIC.getName(), DEVICE_AND_DB_PARAMS),
            new DoubleConstant2(1.0),
            ComparisonOp.GREATER));
  }
}
