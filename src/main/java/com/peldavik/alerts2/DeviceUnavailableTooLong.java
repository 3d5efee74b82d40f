/*
 * Flags devices in ONLINE or DRAIN status whose availability value exceeds a threshold given in
 * seconds as the only parameter. The availability metric carries device-id, device-type and
 * service-uuid attributes, and DaysRemaining first reduces it per device-id. The result is
 * combined with GlobalNowValue.NOW by REVERSE_MINUS and compared GREATER than the threshold in
 * milliseconds. That comparison is ANDed with the status filter per device-id, and the result is
 * reduced once more before it is registered.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.DaysRemaining;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.proto.DIRDATAMODEL;

import java.util.List;

class DeviceUnavailableTooLong extends AbstractSensor {

    DeviceUnavailableTooLong(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        // Exactly one parameter is accepted; any other count throws IllegalArgumentException.
        Preconditions.checkArgument(parameters.size() == 1);

        final long thresholdInS = Long.parseLong(parameters.get(0));
        // Seconds become milliseconds to match the time arithmetic, so a parameter of 600 gives
        // 600000.
        final long thresholdInMs = thresholdInS * 1000;
        final MetricFilter onlineDevice = MetricFilter.anyOf(
                metrics.select("/registry/device/status", "device-id"),
                DIRDATAMODEL.StorageDevice.Status.ONLINE.name(),
                DIRDATAMODEL.StorageDevice.Status.DRAIN.name());
        final DaysRemaining daysRemaining = new DaysRemaining(metrics.select(
                "/health_manager/device_availability", "device-id",
                "device-type", "service-uuid"), "device-id");
        final MetricArithmetic timestampInMs = new MetricArithmetic(daysRemaining, GlobalNowValue.NOW,
                ArithmeticOp.REVERSE_MINUS);
        final Comparison immediateAvailabilityExpression = new Comparison(timestampInMs,
                new DoubleConstant2(thresholdInMs), ComparisonOp.GREATER);
        // Reducing per "device-id" keeps each device that passes once, collapsing the extra
        // "device-type" and "service-uuid" attributes.
        final DaysRemaining allAvailabilityExpression = new DaysRemaining(new CompositeCondition(onlineDevice,
                immediateAvailabilityExpression, "device-id", ConditionOperator.AND),
                "device-id");
        registerExpression(allAvailabilityExpression);
    }

}
