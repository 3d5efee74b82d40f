/*
 * Builds a client sensor over the blocked-waiting-for-memory metric, selected per client-uuid. It
 * takes that metric through a MetricWindow of 1800.0, compares it with zero using GREATER, and
 * wraps the result in MetricAge with the client offline timeout in milliseconds.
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

class CacheLimitAlert extends AbstractSensor {

    CacheLimitAlert(SensorType alertDef, MetricRegistry metrics, List<String> params) {
        super(alertDef, metrics, params);
        // Takes no parameters; Guava's checkArgument throws IllegalArgumentException for any
        // non-empty list.
        Preconditions.checkArgument(params.isEmpty());
        registerExpression(new MetricAge(new Comparison(
            new MetricWindow(metrics.select("/client/cache/blocked_waiting_for_memory",
                    "client-uuid"), 1800.0),
                DoubleConstant2.ZERO, ComparisonOp.GREATER),
            MetricsRegistrar.CLIENT_OFFLINE_TIMEOUT.getInMs()));
    }

}
