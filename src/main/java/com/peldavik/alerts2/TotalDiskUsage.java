/*
 * Flags devices whose usage divided by capacity, per device-id, reaches a percentage given as the
 * single parameter. The ratio is compared GREATER_OR_EQUAL against that percentage divided by 100.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.Metric;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class TotalDiskUsage extends AbstractSensor {

    TotalDiskUsage(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        Preconditions.checkArgument(parameters.size() == 1);

        // Parsed as a double, so a fractional percentage such as 92.5 is allowed and gives 0.925.
        final double threshold = Double.parseDouble(parameters.get(0));
        registerExpression(new Comparison(new MetricArithmetic(new Metric(metrics.select(
                "/device/usage", "device-id")),
                new Metric(metrics.select(
                        "/device/capacity", "device-id")),
                ArithmeticOp.DIVIDE),
                new DoubleConstant2(threshold / 100), ComparisonOp.GREATER_OR_EQUAL));
    }

}
