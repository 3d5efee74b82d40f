/*
 * Keeps process-wide operation metrics: a total counter keyed by transport, plus an in-flight
 * gauge and a latency histogram with one series per MetadataOperation. The single instance is
 * created lazily by the synchronized getInstance. Its constructor builds a PerOperationMetrics for
 * every enum constant and stores it at the constant's ordinal. createOperation gives each
 * operation an OperationTimer that holds this instance, the operation, the volume and the user.
 */
package com.peldavik.metadata;

import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Metric;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.LatencyMetric;
import com.peldavik.proto.Metrics;
import com.peldavik.rpc.CancelHandle;

public class OperationMetrics {
    static final Metric operationsTotalMetric
            = new CounterMetric("/metadata/operations_total",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Total number of operations");

    private static final Metric operationsInFlightMetric
            = new GaugeMetric("/metadata/operations_in_flight",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Number of operations in flight");

    private static final LatencyMetric operationsLatencyMetric
            = new LatencyMetric("/metadata/operations_latency",
                    "Number of operations",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    private static OperationMetrics instance;

    /**
     * The array is sized from the enum, so perOperation[op.ordinal()] exists for every constant
     * and the size follows changes to the enum.
     */
    final PerOperationMetrics[] perOperation
            = new PerOperationMetrics[MetadataOperation.values().length];

    private OperationMetrics() {
        for (MetadataOperation op : MetadataOperation.values()) {
            String labels = "op=" + op.toString();
            perOperation[op.ordinal()] = new PerOperationMetrics(
                    operationsInFlightMetric.counter(labels),
                    operationsLatencyMetric.instanceFor(labels));
        }
    }

    CancelHandle createOperation(MetadataOperation op, String volume,
            String user) {
        return new OperationTimer(this, op, volume, user);
    }

    /**
     * Because the whole method is synchronized, two first callers cannot each build a separate
     * instance.
     */
    public synchronized static OperationMetrics getInstance() {
        if (instance == null) {
            instance = new OperationMetrics();
        }
        return instance;
    }

    public void recordOperationTotal(String transport) {
        operationsTotalMetric.increment(transport);
    }
}
