/*
 * Alerts on each consuming entity and quota unit reported by the out-of-quota metric. The
 * selection is wrapped in MetricAge with a one-minute bound, and the sensor matches when that
 * result is above zero.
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

class OutOfQuotaSensor extends AbstractSensor {
  private static final long QUOTA_MEASUREMENT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(1);

  OutOfQuotaSensor(
      SensorType type, MetricRegistry registry, List<String> params) {
    super(type, registry, params);
    Preconditions.checkArgument(params.isEmpty());
    // The four labels are the names used as placeholders in OutOfQuotaSensorType's message.
    ValueFilter measurementAge =
        new MetricAge(
            registry.select("/quota/out_of_quota",
                "quota-entity-type",
                "quota-entity-id",
                "quota-entity-tenant-id",
                "quota-unit"),
            QUOTA_MEASUREMENT_TIMEOUT_MS);
    // Only strictly positive results match; 0 does not.
    registerExpression(
        new Comparison(measurementAge, DoubleConstant2.ZERO, ComparisonOp.GREATER));
  }
}
