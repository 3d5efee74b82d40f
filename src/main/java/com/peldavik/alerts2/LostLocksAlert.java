/*
 * Builds a client sensor over the lost-locks counter for each client-uuid. Its MetricWindow over
 * 1800.0 is compared with zero using GREATER and wrapped in MetricAge with the client offline
 * timeout in milliseconds.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.monitoring.MetricRegistry;
import com.peldavik.monitoring2.MetricsRegistrar;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricAge;
import com.peldavik.health.values.MetricWindow;

import java.util.List;

class LostLocksAlert extends AbstractSensor {

    LostLocksAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        // Parameters must be empty, or IllegalArgumentException is thrown.
        Preconditions.checkArgument(params.isEmpty());
        registerExpression(new MetricAge(new Comparison(
            new MetricWindow(metrics.select("/client/locks/lost_locks",
                    "client-uuid"), 1800.0),
                DoubleConstant2.ZERO, ComparisonOp.GREATER),
            MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs()));
    }

}
