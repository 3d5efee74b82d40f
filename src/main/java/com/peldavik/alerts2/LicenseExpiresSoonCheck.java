/*
 * Builds a per-service condition that fires when DaysRemaining over /license/days_left is at or
 * below a threshold taken from the single condition argument.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DaysRemaining;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class LicenseExpiresSoonCheck extends AbstractSensor {

  LicenseExpiresSoonCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.size() == 1);

    // The argument is divided by 86400, so "1209600" gives 14.0 and the check matches once
    // DaysRemaining yields 14.0 or less. Equality matches too, because the operator is
    // SMALLER_OR_EQUAL.
    double daysRemainingThreshold = Double.parseDouble(
        conditionArgs.get(0)) / 86400.0;
    AttributeSelection daysLeft = lookup.select("/license/days_left", "service-uuid");
    Comparison expiresSoon = new Comparison(new DaysRemaining(daysLeft),
        new DoubleConstant2(daysRemainingThreshold), ComparisonOp.SMALLER_OR_EQUAL);
    registerExpression(expiresSoon);
  }

}
