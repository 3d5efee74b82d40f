/*
 * Builds a per-device condition for devices whose elapsed value since
 * /registry/device/last_cleanup exceeds a limit from the single argument. The elapsed comparison
 * is joined by AND with the usage selection, an ONLINE status filter and a content type filter for
 * "D". Every part uses the device-id key.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

class DeviceNoCleanupCheck extends AbstractSensor {

  DeviceNoCleanupCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.size() == 1);

    // The argument is multiplied by 1000, so "3600" gives a threshold of 3,600,000. parseLong
    // rejects anything that is not an integer, such as "1.5".
    long maxElapsedSecs = Long.parseLong(conditionArgs.get(0)) * 1000L;
    AttributeSelection deviceLastCleanup = lookup.select("/registry/device/last_cleanup", "device-id");
    // GREATER means an elapsed value exactly equal to the threshold does not match.
    Comparison notCleanedUpElapsed = new Comparison(
        new MetricArithmetic(deviceLastCleanup, GlobalNowValue.NOW, ArithmeticOp.REVERSE_MINUS),
        new DoubleConstant2(maxElapsedSecs), ComparisonOp.GREATER);
    MetricFilter onlineFilter = MetricFilter.anyOf(lookup.select("/registry/device/status", "device-id"),
        DIRDATAMODEL.StorageDevice.Status.ONLINE.name());
    AttributeSelection canReportUsage = lookup.select("/device/usage", "device-id");
    MetricFilter isTypeData = MetricFilter.anyOf(lookup.select("/registry/device/content_type", "device-id"), "D");

    // Three nested ANDs on device-id join the four parts, so each part has to hold for the same
    // device.
    CompositeCondition usageReportingOnlineDataDeviceNotCleanedUpForTooLong =
        new CompositeCondition(
            new CompositeCondition(
                new CompositeCondition(notCleanedUpElapsed, canReportUsage, "device-id", ConditionOperator.AND),
                onlineFilter, "device-id", ConditionOperator.AND),
            isTypeData, "device-id", ConditionOperator.AND);

    registerExpression(usageReportingOnlineDataDeviceNotCleanedUpForTooLong);
  }

}
