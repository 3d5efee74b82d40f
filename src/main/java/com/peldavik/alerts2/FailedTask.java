/*
 * Flags failed maintenance tasks. The task_failed metric, keyed by task-id and task-type, is read
 * through a MetricAge with a 60 * 1000 argument and compared GREATER than zero. No parameters are
 * allowed.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricAge;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class FailedTask extends AbstractSensor {
    FailedTask(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        // A non-empty parameter list throws IllegalArgumentException.
        Preconditions.checkArgument(parameters.isEmpty());
        final MetricAge isFailed = new MetricAge(metrics.select("/maintenance/task_failed",
                "task-id", "task-type"), 60 * 1000);
        final Comparison isFailedExpression = new Comparison(isFailed, DoubleConstant2.ZERO,
                ComparisonOp.GREATER);
        registerExpression(isFailedExpression);
    }
}
