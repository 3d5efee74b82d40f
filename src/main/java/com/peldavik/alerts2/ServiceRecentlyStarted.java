/*
 * Flags services whose start time lies within a threshold given in seconds.
 * global_starttime_millis per service-uuid is combined with GlobalNowValue.NOW by REVERSE_MINUS
 * and compared SMALLER than the threshold in milliseconds.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.GlobalNowValue;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ServiceRecentlyStarted extends AbstractSensor {

    ServiceRecentlyStarted(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        // Exactly one parameter is accepted; any other count throws IllegalArgumentException.
        Preconditions.checkArgument(parameters.size() == 1);

        final long thresholdInS = Long.parseLong(parameters.get(0));
        // A parameter of 600 seconds becomes 600000, matching the millisecond timestamps.
        final long thresholdInMs = thresholdInS * 1000;

        final MetricArithmetic msSinceSamplerStart = new MetricArithmetic(
                metrics.select("/metrics/global_starttime_millis", "service-uuid"),
                GlobalNowValue.NOW, ArithmeticOp.REVERSE_MINUS);

        // SMALLER makes the test hold only while the computed value stays below the threshold;
        // equal values do not match.
        final Comparison recentlyStarted =
                new Comparison(msSinceSamplerStart, new DoubleConstant2(thresholdInMs),
                        ComparisonOp.SMALLER);

        registerExpression(recentlyStarted);
    }

}
