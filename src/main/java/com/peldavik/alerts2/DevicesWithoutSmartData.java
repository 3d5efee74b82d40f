/*
 * Flags services that report devices without SMART data over a sustained span. It takes no
 * parameters. The devices_without_smart_data count, keyed by service-uuid, is wrapped in a
 * MetricWindow of THRESHOLD_SECONDS and compared GREATER than zero, and that single comparison is
 * registered.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class DevicesWithoutSmartData extends AbstractSensor {

    /**
     * 600 seconds, which is a ten-minute window.
     */
    private static final double THRESHOLD_SECONDS = 600;

    DevicesWithoutSmartData(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        Preconditions.checkArgument(parameters.isEmpty());

        final AttributeSelection missingDevicesCount = metrics.select("/service/smart/devices_without_smart_data",
                "service-uuid");
        final Comparison devicesWithSmartDataMissingLongEnough =
                new Comparison(new MetricWindow(missingDevicesCount, THRESHOLD_SECONDS), DoubleConstant2.ZERO,
                        ComparisonOp.GREATER);
        registerExpression(devicesWithSmartDataMissingLongEnough);
    }

}
