/*
 * Flags external locations that deny access. The access_denied counts from copy workers and from
 * the copy dispatcher, keyed only by external-location-id, are added with PLUS. The sum is wrapped
 * in a 300-second MetricWindow and compared GREATER than zero.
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

class ExternalLocationWrongCredentials extends AbstractSensor {
    ExternalLocationWrongCredentials(SensorType sensorType, MetricRegistry metrics,
            List<String> parameters) {
        // The parameter list is not checked, so any parameters passed in are ignored.
        super(sensorType, metrics, parameters);
        final Comparison hasAccessIssues = new Comparison(new MetricWindow(new MetricArithmetic(
                metrics.select("/copyworker/external_location/access_denied", "external-location-id"),
                metrics.select("/copydispatcher/external_location/access_denied",
                        "external-location-id"), ArithmeticOp.PLUS), 300.0),
                DoubleConstant2.ZERO, ComparisonOp.GREATER);
        registerExpression(hasAccessIssues);
    }
}
