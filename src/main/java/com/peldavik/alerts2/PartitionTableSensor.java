package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.NonEmptyStringFilter;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricsRegistrar;

import java.util.List;

/**
 * Fires for each device a service reports as unformatted; a report expires as the registry's
 * aggregate of unformatted devices does.
 */
class PartitionTableSensor extends AbstractSensor {

    PartitionTableSensor(SensorType type, MetricRegistry metrics, List<String> params) {
        super(type, metrics, params);
        // This sensor takes no arguments.
        Preconditions.checkArgument(params.isEmpty());
        // Empty device strings are filtered out before ageing, so only named devices fire. Expiry
        // uses the registry's UNFORMATTED_DEVICE_EXPIRY, in milliseconds.
        registerExpression(new MetricAge(new NonEmptyStringFilter(metrics.select(
                "/device/unformatted_devices", SERVICE_UUID_PARAM, HOSTNAME_PARAM, "device")),
                MetricsRegistrar.UNFORMATTED_DEVICE_EXPIRY.getInMs()));
    }
}
