/*
 * Builds a per-service condition that fires when an elapsed value exceeds a limit from the single
 * argument. The elapsed value is the REVERSE_MINUS of /dir/time/latest_clock_check_ts and
 * GlobalNowValue.NOW.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class NoRecentClockSyncCheck extends AbstractSensor {

  NoRecentClockSyncCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.size() == 1);

    // The argument is parsed as a long and multiplied by 1000, so "300" becomes 300000. A
    // fractional argument such as "1.5" throws NumberFormatException.
    long maxClockSyncDurationSecs = Long.parseLong(conditionArgs.get(0)) * 1000L;
    AttributeSelection latest = lookup.select("/dir/time/latest_clock_check_ts", "service-uuid");
    MetricArithmetic elapsed = new MetricArithmetic(latest, GlobalNowValue.NOW, ArithmeticOp.REVERSE_MINUS);

    // GREATER means an elapsed value exactly equal to the limit does not match.
    Comparison unknownTooLong = new Comparison(elapsed,new DoubleConstant2(maxClockSyncDurationSecs), ComparisonOp.GREATER);
    registerExpression(unknownTooLong);
  }
}
