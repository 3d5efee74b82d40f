/*
 * Alerts per quota unit on the out-of-license-quota metric. The metric is wrapped in MetricAge
 * with a one-minute bound, and the sensor matches when that result is above zero.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.health.values.MetricAge;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;
import java.util.concurrent.TimeUnit;

class OutOfLicenseQuotaSensor extends AbstractSensor {
  /**
   * 60,000 ms.
   */
  private static final long QUOTA_MEASUREMENT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);

  OutOfLicenseQuotaSensor(
      SensorType type, MetricRegistry registry, List<String> params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());

    ValueFilter measurementAge =
        new MetricAge(
            registry.select("/quota/out_of_license_quota", "quota-unit"),
            QUOTA_MEASUREMENT_TIMEOUT_MS);
    // A result of exactly 0 does not match.
    registerExpression(
        new Comparison(measurementAge, DoubleConstant2.ZERO, ComparisonOp.GREATER));
  }
}
