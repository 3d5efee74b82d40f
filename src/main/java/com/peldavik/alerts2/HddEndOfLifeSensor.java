/*
 * Fires for devices whose hardware type is HDD or HDD_SMR and whose SMART power-on hours are at or
 * above the limit given as the only argument. The power-on hours are joined per device-id with the
 * hardware-type filter using AND, and the joined value is compared with the limit.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.CompositeCondition;
import com.peldavik.health.values.ConditionOperator;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class HddEndOfLifeSensor extends AbstractSensor {


    HddEndOfLifeSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        Preconditions.checkArgument(arguments.size() == 1);
        // Non-numeric text throws NumberFormatException. With "35040", a device at exactly 35040
        // hours fires, because the comparison is GREATER_OR_EQUAL.
        long powerOnHoursLimit = Long.parseLong(arguments.get(0));
        AttributeSelection power_on_hours = registry.select("/device/smart/power_on_hours", "device-id");
        AttributeSelection hardwareTypes = registry.select("/registry/device/hardware_type", "device-id");
        // Devices of any other hardware type are dropped by the AND join, whatever their hours.
        MetricFilter hdds = MetricFilter.anyOf(hardwareTypes, "HDD", "HDD_SMR");

        CompositeCondition engineeringHddsTooOld = new CompositeCondition(power_on_hours, hdds,
                "device-id", ConditionOperator.AND);
        registerExpression(new Comparison(engineeringHddsTooOld,
                new DoubleConstant2(powerOnHoursLimit), ComparisonOp.GREATER_OR_EQUAL));
    }
}
