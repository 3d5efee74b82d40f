/*
 * Flags services whose open files take up more than a given percentage of their limit. open_files
 * is divided by max_open_files per service-uuid, and the ratio is compared GREATER than the
 * parameter turned into a fraction.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ServiceFileDescriptors extends AbstractSensor {

    ServiceFileDescriptors(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        Preconditions.checkArgument(parameters.size() == 1);

        // Only whole percentages parse; a value such as 80.5 makes Long.parseLong throw
        // NumberFormatException.
        final long thresholdInPct = Long.parseLong(parameters.get(0));

        final MetricArithmetic maxOpenFilesValue = new MetricArithmetic(metrics.select(
                "/service/open_files", "service-uuid"), metrics.select("/service/max_open_files",
                "service-uuid"), ArithmeticOp.DIVIDE);
        // Dividing by 100.0 keeps the fraction, so 80 becomes 0.8, where long division by 100
        // would give 0.
        final Comparison openFilesPercentage = new Comparison(maxOpenFilesValue, new DoubleConstant2(
                thresholdInPct / 100.0),
                ComparisonOp.GREATER);
        registerExpression(openFilesPercentage);
    }

}
