/*
 * Builds a per-service condition with no arguments. It joins, by AND on service-uuid, an equality
 * test of the /server/ntp/status metric against 2 with the /flease/prop/cells selection.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class NoNtpDetectedCheck extends AbstractSensor {

  NoNtpDetectedCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.isEmpty());

    AttributeSelection ntpdOrChronyd = lookup.select("/server/ntp/status", "service-uuid");
    // Only the exact value 2 matches; any other status, such as 1 or 3, leaves this comparison
    // false.
    Comparison ntpNotDetected = new Comparison(ntpdOrChronyd, new DoubleConstant2(2), ComparisonOp.EQUAL);
    AttributeSelection isFlease = lookup.select("/flease/prop/cells", "service-uuid");
    // The cells selection enters the AND directly, without a comparison, and is paired with the
    // status under the same service-uuid.
    CompositeCondition putFlagsSourceIntoOneConditionObject =
        new CompositeCondition(ntpNotDetected,
            isFlease, "service-uuid", ConditionOperator.AND);
    registerExpression(putFlagsSourceIntoOneConditionObject);
  }
}
