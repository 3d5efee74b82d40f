/*
 * Builds a condition per quota-unit with no arguments. It fires when the MetricAge of
 * /quota/low_on_license_quota, with a 60000 bound, is greater than zero.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricAge;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class QuotaLowOnLicenseQuotaCheck extends AbstractSensor {

  QuotaLowOnLicenseQuotaCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.isEmpty());

    // Grouping is by quota-unit alone, unlike QuotaLowOnQuotaCheck, which also keys by entity
    // type, entity id and tenant.
    MetricAge unresolvedAlertAge = new MetricAge(
        lookup.select("/quota/low_on_license_quota", "quota-unit"), 60000L);
    Comparison lastUnresolvedAlertGreaterThanZero = new Comparison(unresolvedAlertAge,
        DoubleConstant2.ZERO, ComparisonOp.GREATER);

    registerExpression(lastUnresolvedAlertGreaterThanZero);
  }

}
