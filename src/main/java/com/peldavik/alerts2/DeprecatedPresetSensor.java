/*
 * Alerts on each policy rule that still uses a deprecated preset, keyed by the policy-rule and
 * preset labels. These are the names used as placeholders in DeprecatedPresetSensorType's texts.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.ValueFilter;
import com.peldavik.health.values.MetricAge;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.registry.policies.PolicyRuleStore;

import java.util.List;

class DeprecatedPresetSensor extends AbstractSensor {
  DeprecatedPresetSensor(SensorType type, MetricRegistry store, List<String> params) {
    super(type, store, params);
    Preconditions.checkArgument(params.isEmpty());
    // Only a value exactly equal to 1.0 matches. The comparison is then wrapped in MetricAge with
    // the type's timeout rather than compared directly.
    ValueFilter metric = new Comparison(store.select(PolicyRuleStore.DEPRECATED_PRESET_METRIC.getName(),
        "policy-rule", "preset"), new DoubleConstant2(1.0), ComparisonOp.EQUAL);
    // The value must stay at 1 for the configured timeout to trigger the alert.
    registerExpression(new MetricAge(metric, DeprecatedPresetSensorType.DEPRECATED_PRESET_TIMEOUT.getInMs()));
  }
}
