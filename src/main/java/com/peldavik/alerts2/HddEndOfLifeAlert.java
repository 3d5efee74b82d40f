/*
 * Alert type for HDDs whose SMART power-on hours reach a limit. createInstance builds an
 * HddEndOfLifeSensor, which takes the hour limit as its only argument. The description refers to
 * that argument as %(0)s, and the message refers to the device-id and hostname attributes.
 */
package com.peldavik.alerts2;

import com.peldavik.constants.LongConstant;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

public class HddEndOfLifeAlert implements SensorType {

    /**
     * 4 * 365 * 24 = 35040 hours; the L suffix makes the product a long.
     */
    public static final LongConstant POWER_ON_HOURS_OLD = new LongConstant(
            "device.hddPowerOnHoursIsOld", 4 * 365 * 24L);
    public static final String IDENTIFIER = "device.hddReachesEndOfLife";

    private final MetricRegistry registry;

    public HddEndOfLifeAlert(MetricRegistry registry) {
        this.registry = registry;
    }

    @Override
    public SensorInstance createInstance(List<String> arguments) {
        // The argument count and number format are checked by the sensor's constructor.
        return new HddEndOfLifeSensor(this, registry, arguments);
    }

    @Override
    public void dispose(SensorInstance sensor) {
        // Cleanup goes to the instance itself, which leaves the registry.
        sensor.dispose();
    }

    @Override
    public String getIdentifier() {
        return IDENTIFIER;
    }

    @Override
    public String getDescription() {
        return "Alert on HDDs where SMART power-on hours indicate a device that reaches end-of-life (more than %(0)s hours).";
    }

    @Override
    public String getSuggestedAction() {
        return "Plan to replace the HDD in due time.";
    }

    @Override
    public String getMessage() {
        return "The HDD %(device-id)s on %(hostname)s power-on-hours from SMART indicate that "
                + "the device is reaching its expected life time, which is typically around 5 years. "
                + "While some models may last longer, the sharply decreasing MTBF towards the end of life "
                + "may eventually lead to data loss.";
    }

}
