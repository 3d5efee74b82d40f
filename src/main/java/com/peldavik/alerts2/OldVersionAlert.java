/*
 * Builds a client sensor that checks the reported client version for each client-uuid.
 * VersionOlderThan compares it against a constant taken from the single parameter, and the result
 * is wrapped in MetricAge with the client offline timeout in milliseconds.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricsRegistrar;
import com.peldavik.health.values.ConstantSource;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.VersionOlderThan;
import com.peldavik.health.values.VersionOrder;

import java.util.List;

class OldVersionAlert extends AbstractSensor {

    OldVersionAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        // Exactly one parameter, the reference version string, is required.
        Preconditions.checkArgument(params.size() == 1);
        registerExpression(new MetricAge(new VersionOlderThan(
                        metrics.select("/client/version", "client-uuid"),
                        new ConstantSource(params.get(0)),
                        VersionOrder.OLDER),
                MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs()));
    }

}
