/*
 * Adds three kernel error counters selected with HOSTNAME_AND_SERVICE_PARAMS and takes the sum
 * over a 300.0 window. The windowed sum goes through DaysRemaining grouped by hostname, and the
 * sensor fires where the result is above zero. No instance arguments are accepted.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DaysRemaining;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.health.values.MetricWindow;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class KernelProblemSensor extends AbstractSensor {
    
    KernelProblemSensor(SensorType type, MetricRegistry registry, List<String> arguments) {
        super(type, registry, arguments);
        Preconditions.checkArgument(arguments.isEmpty());

        // The nested PLUS gives (page_allocation_failure + soft_lockup_error) +
        // memory_allocation_deadlock_error, so counts of 0, 1 and 0 give 1.
        MetricArithmetic metricSum = new MetricArithmetic(new MetricArithmetic(
            registry.select("/kernel/page_allocation_failure", HOSTNAME_AND_SERVICE_PARAMS),
            registry.select("/kernel/soft_lockup_error", HOSTNAME_AND_SERVICE_PARAMS), ArithmeticOp.PLUS),
            registry.select("/kernel/memory_allocation_deadlock_error", HOSTNAME_AND_SERVICE_PARAMS), ArithmeticOp.PLUS);
        DaysRemaining metricDelta = new DaysRemaining(new MetricWindow(metricSum, 300.0),
            "hostname");
        registerExpression(new Comparison(metricDelta, DoubleConstant2.ZERO, ComparisonOp.GREATER));
    }

}
