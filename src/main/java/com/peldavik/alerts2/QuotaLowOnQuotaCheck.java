/*
 * Builds a condition per quota entity and unit with no arguments. It fires when the MetricAge of
 * /quota/low_on_quota, with a 60000 bound, is greater than zero.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricAge;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class QuotaLowOnQuotaCheck extends AbstractSensor {

  QuotaLowOnQuotaCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type,lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.isEmpty());

    // The four keys match the placeholders in QuotaLowOnQuotaRule's message, so removing one here
    // would leave its placeholder without a matching key.
    MetricAge unresolvedAlertAge = new MetricAge(lookup.select("/quota/low_on_quota", "quota-entity-type",
        "quota-entity-id", "quota-entity-tenant-id", "quota-unit"), 60000L);
    Comparison lastUnresolvedAlertGreaterThanZero = new Comparison(unresolvedAlertAge,
        DoubleConstant2.ZERO, ComparisonOp.GREATER);

    registerExpression(lastUnresolvedAlertGreaterThanZero);
  }

}
