/*
 * Flags services whose JVM heap is nearly full. Used heap is divided by maximum heap, both taken
 * from GcMetricsThread metric names and keyed by service-uuid, and the ratio is compared GREATER
 * than JVM_HEAP_THRESHOLD. No parameters are accepted.
 */
package com.peldavik.alerts2;

import com.google.common.base.Preconditions;
import com.peldavik.health.GcMetricsThread;
import com.peldavik.health.values.ArithmeticOp;
import com.peldavik.health.values.MetricArithmetic;
import com.peldavik.health.values.Comparison;
import com.peldavik.health.values.ComparisonOp;
import com.peldavik.health.values.DoubleConstant2;
import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

class ServiceFullJvmHeap extends AbstractSensor {

    ServiceFullJvmHeap(SensorType sensorType, MetricRegistry metrics, List<String> parameters) {
        super(sensorType, metrics, parameters);
        Preconditions.checkArgument(parameters.isEmpty());
        final Comparison jvmHeapAboveThreshold = new Comparison(new MetricArithmetic(
                metrics.select(GcMetricsThread.heapUsed.getName(), "service-uuid"),
                metrics.select(GcMetricsThread.heapMax.getName(), "service-uuid"),
                ArithmeticOp.DIVIDE),
                new DoubleConstant2(ServiceFullJvmHeapDefinition.JVM_HEAP_THRESHOLD.get()),
                ComparisonOp.GREATER);
        registerExpression(jvmHeapAboveThreshold);
    }

}
