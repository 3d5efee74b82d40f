/*
 * Builds a per-service check that compares each service's reported release version with the
 * version given as the only parameter, and registers it as the sensor's expression.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ConstantSource;
import com.peldavik.health.values.VersionOlderThan;
import com.peldavik.health.values.VersionOrder;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Fires per service whose reported release version is older than the single parameter.
 */
class ServiceOldVersion extends AbstractSensor {

    ServiceOldVersion(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        // Zero or several parameters throw IllegalArgumentException before any expression is
        // built.
        Preconditions.checkArgument(parameters.size() == 1);

        // The parameter string is wrapped as a constant without being parsed here.
        final VersionOlderThan releaseVersionOlderThanRegistriesVersion = new VersionOlderThan(metrics
                .select("/service/release_version", "service-uuid"),
                new ConstantSource(parameters.get(0)), VersionOrder.OLDER);
        registerExpression(releaseVersionOlderThanRegistriesVersion);
    }

}
