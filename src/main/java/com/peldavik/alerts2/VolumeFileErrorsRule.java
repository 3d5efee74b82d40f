/*
 * Registers one condition per volume-uuid that holds when the file error count metric, wrapped in
 * MetricAge, is greater than zero.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;

import java.util.List;

class VolumeFileErrorsRule extends AbstractSensor {

  VolumeFileErrorsRule(SensorType type, com.peldavik.monitoring.MetricRegistry registry,
      List params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());
    // The age bound given here is 60000 ms, one minute.
    com.peldavik.health.values.MetricAge erroredFiles = new com.peldavik.health.values.MetricAge(
        registry.select(
            VolumeMetricsUpdater.FILE_ERROR_COUNT_METRIC.getName(), "volume-uuid"), 60000L);
    registerExpression(new com.peldavik.health.values.Comparison(erroredFiles,
        com.peldavik.health.values.DoubleConstant2.ZERO,
        com.peldavik.health.values.ComparisonOp.GREATER));
  }
}
