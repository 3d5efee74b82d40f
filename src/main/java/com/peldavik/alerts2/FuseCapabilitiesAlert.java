/*
 * Builds a client sensor over the FUSE capabilities string for each client-uuid. Non-empty values
 * go through MetricFilter.anyOfNegated with the single entry "async direct IO", and the result is
 * wrapped in MetricAge with the client offline timeout in milliseconds.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricsRegistrar;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.MetricFilter;
import com.peldavik.health.values.NonEmptyStringFilter;

import java.util.List;

class FuseCapabilitiesAlert extends AbstractSensor {

    FuseCapabilitiesAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        // Parameters must be empty, or IllegalArgumentException is thrown.
        Preconditions.checkArgument(params.isEmpty());
        registerExpression(new MetricAge(MetricFilter.anyOfNegated(
                        new NonEmptyStringFilter(metrics.select("/client/fuse_capabilities",
                                "client-uuid")), new String[] {"async direct IO"}),
                MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs()));
    }

}
