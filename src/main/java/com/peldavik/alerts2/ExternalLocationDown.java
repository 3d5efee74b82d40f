/*
 * Flags external locations that cannot be reached. Unavailability counts from copy workers and
 * from the copy dispatcher, keyed by external-location-id and hostname, are added with PLUS. The
 * sum is wrapped in a 300-second MetricWindow and compared GREATER than zero.
 */
package com.peldavik.alerts2;

import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ExternalLocationDown extends AbstractSensor {
    ExternalLocationDown(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        // Unlike most sensors here, the parameter list is not checked, so any parameters are
        // accepted and ignored.
        super(sensorType, metrics, parameters);
        final Comparison hasAccessIssues = new Comparison(new MetricWindow(new MetricArithmetic(
                metrics.select("/copyworker/external_location/unavailable",
                        "external-location-id", "hostname"),
                metrics.select("/copydispatcher/external_location/unavailable",
                        "external-location-id", "hostname"), ArithmeticOp.PLUS),
                300.0), DoubleConstant2.ZERO, ComparisonOp.GREATER);
        registerExpression(hasAccessIssues);
    }
}
