/*
 * Builds one expression per sensor: for each hardware type, it keeps the temperature series of
 * devices of that type and compares them with that type's limit, then merges the three results
 * with OrMerge on device-id and registers the merge through AbstractSensor.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.OrMerge;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Fires per device whose SMART temperature is above the limit of its hardware type (arguments:
 * the HDD, SSD and NVMe limits).
 */
class HighTemperatureSensor extends AbstractSensor {

    /**
     * The label key that joins temperatures to hardware types and keys the merged result.
     */
    private static final String DEVICE_ID = "device-id";

    HighTemperatureSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        // Anything other than exactly three arguments throws IllegalArgumentException, and a
        // non-numeric one makes Long.parseLong throw NumberFormatException, so a bad rule fails
        // when its sensor is created.
        Preconditions.checkArgument(arguments.size() == 3);
        AttributeSelection temperatures = registry.select("/device/smart/temperature_celsius", DEVICE_ID);
        AttributeSelection hardwareTypes = registry.select("/registry/device/hardware_type", DEVICE_ID);

        // HDD_SMR devices share the HDD limit, so with arguments 60, 70, 70 an HDD_SMR at 61
        // degrees is over its limit while an SSD at 61 is not.
        AttributeSelection hotHdds = tooHot(temperatures, MetricFilter.anyOf(hardwareTypes, "HDD", "HDD_SMR"),
                Long.parseLong(arguments.get(0)));
        AttributeSelection hotSsds = tooHot(temperatures, MetricFilter.anyOf(hardwareTypes, "SSD"),
                Long.parseLong(arguments.get(1)));
        AttributeSelection hotNvmes = tooHot(temperatures, MetricFilter.anyOf(hardwareTypes, "NVME"),
                Long.parseLong(arguments.get(2)));
        // Each device has one hardware type, so the three sets do not overlap.
        registerExpression(new OrMerge(new OrMerge(hotHdds, hotSsds, DEVICE_ID), hotNvmes, DEVICE_ID));
    }

    private static Comparison tooHot(AttributeSelection temperatures, MetricFilter devicesOfType,
            long maxCelsius) {
        // The comparison is strictly greater, so a device exactly at its limit does not count; the
        // long limit is wrapped as a double constant.
        return new Comparison(
                new CompositeCondition(temperatures, devicesOfType, DEVICE_ID, ConditionOperator.AND),
                new DoubleConstant2(maxCelsius), ComparisonOp.GREATER);
    }
}
