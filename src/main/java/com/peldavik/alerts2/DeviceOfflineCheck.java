/*
 * Builds a per-device condition with no arguments that joins, by AND on device-id, a filter for
 * OFFLINE registry status with a MetricAge over the device usage metric.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

class DeviceOfflineCheck extends AbstractSensor {

  DeviceOfflineCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    // Any condition argument makes checkArgument throw IllegalArgumentException.
    Preconditions.checkArgument(conditionArgs.isEmpty());

    MetricFilter deviceOffline = MetricFilter.anyOf(lookup.select("/registry/device/status", "device-id"),
        DIRDATAMODEL.StorageDevice.Status.OFFLINE.name());

    // 600000 fills the MetricAge argument that NfsVipActivationFailedCheck fills from a getInMs()
    // value.
    MetricAge deviceOfflineElapsed = new MetricAge(lookup.select("/device/usage",  "device-id"), 600000L);

    CompositeCondition usageReportingOnlineDataDeviceNotCleanedUpForTooLong =
        new CompositeCondition(deviceOffline, deviceOfflineElapsed, "device-id", ConditionOperator.AND);
    registerExpression(usageReportingOnlineDataDeviceNotCleanedUpForTooLong);
  }

}
