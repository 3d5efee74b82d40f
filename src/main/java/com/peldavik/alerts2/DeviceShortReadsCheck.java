/*
 * Builds a per-device condition with no arguments that fires when the short-read metric, taken
 * over a 1800-second MetricWindow, is above zero while the device status is ONLINE, DRAIN or
 * REGENERATE. The two parts are joined with AND on device-id and registered as one expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

class DeviceShortReadsCheck extends AbstractSensor {

  DeviceShortReadsCheck(SensorType type, MetricRegistry lookup, List<String> conditionArgs) {
    super(type, lookup, conditionArgs);
    Preconditions.checkArgument(conditionArgs.isEmpty());

    // The limit is zero rather than a configurable count, so any positive windowed value matches.
    Comparison tooManyRecentShortReads =
        new Comparison(new MetricWindow(
                lookup.select("/osd/storage/short_reads", "device-id"),
                HEARTBEAT_TIMEOUT_SECONDS),
            DoubleConstant2.ZERO, ComparisonOp.GREATER);
    // Devices in any other status, OFFLINE included, fall outside this filter and raise no
    // short-read alert.
    MetricFilter statusOneOfOnlineDrainRegenerate =
        MetricFilter.anyOf(lookup.select("/registry/device/status", "device-id"),
            DIRDATAMODEL.StorageDevice.Status.ONLINE.name(),
            DIRDATAMODEL.StorageDevice.Status.DRAIN.name(),
            DIRDATAMODEL.StorageDevice.Status.REGENERATE.name());

    // The static constant used above is a compile-time constant, so it has its value before any
    // instance is built.
    registerExpression(new CompositeCondition(tooManyRecentShortReads, statusOneOfOnlineDrainRegenerate,
        "device-id", ConditionOperator.AND));
  }

  // Threshold for the heartbeat failure. 30 minutes
  private static final double HEARTBEAT_TIMEOUT_SECONDS = 1800.0;
}
