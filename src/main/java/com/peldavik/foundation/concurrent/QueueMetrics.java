/*
 * Per-executor queue metrics. It keeps gauges for capacity, current length and queue count,
 * counters for enqueues and rejected offers, and a histogram of the backlog at enqueue. Each
 * metric is a shared static definition. The constructor takes one series from each, labelled
 * "executor=" plus the name, and resetMetrics removes those same labels. A queue calls
 * recordEnqueue and recordDequeue (or recordDequeueBatch) as elements move, which keeps the length
 * gauge in step. snapshot copies the gauge sums into a PoolStats.
 */
package com.peldavik.foundation.concurrent;

import static com.peldavik.proto.Metrics.MetricDescription.Unit.NO_UNIT;

import com.peldavik.metrics.ByteBufferChannel;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.CounterMetric;
import com.peldavik.metrics.GaugeMetric;
import com.peldavik.metrics.Histogram;
import com.peldavik.metrics.Metric;

import java.util.Map;

public class QueueMetrics {

    // --- Queue stats ---

    private static final Metric CAPACITY = new GaugeMetric("/queues/capacity", NO_UNIT, "Queue capacity");
    private final Counter capacityGauge;

    private static final Metric CURRENT_LENGTH = new GaugeMetric(
            "/queues/current_length", NO_UNIT, "Queue length");
    private final Counter lengthGauge;

    private static final Metric QUEUE_COUNT = new GaugeMetric(
            "/queues/number_of_queues", NO_UNIT, "Number of queues (one per priority or flow)");
    private final Counter queueCountGauge;

    // -- Monitoring

    private static final Metric ENQUEUE_COUNT = new CounterMetric("/queues/enqueue_count", NO_UNIT, "Queue total enqueues");
    private final Counter enqueueCounter;

    /**
     * The queue rejected an enqueue request
     */
    private final static Metric QUEUE_FULL = new CounterMetric("/queues/queue_full", NO_UNIT, "Queue full events");
    private final Counter queueFullCounter;

    /**
     * Bucket bounds step by one up to 10, then jump to 15, 20, 50 and 100.
     */
    private static final Histogram BACKLOG_AT_ENQUEUE = new Histogram(
            "/queues/backlog_at_enqueue",
            "Queue length when request was enqueued",
            new long[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 50, 100},
            NO_UNIT);
    private final ByteBufferChannel backlogHistogram;

    /**
     * Executor name, used as metric label and in trace messages.
     */
    private final String executorName;

    public QueueMetrics(String executorName, int capacity) {
        this.executorName = executorName;
        this.capacityGauge = CAPACITY.counter("executor=" + executorName);
        // The capacity gauge is filled once, here, by adding the capacity to the fresh series.
        this.capacityGauge.add(capacity);
        this.lengthGauge = CURRENT_LENGTH.counter("executor=" + executorName);
        this.enqueueCounter = ENQUEUE_COUNT.counter("executor=" + executorName);
        this.queueFullCounter = QUEUE_FULL.counter("executor=" + executorName);
        this.queueCountGauge = QUEUE_COUNT.counter("executor=" + executorName);
        this.backlogHistogram = BACKLOG_AT_ENQUEUE.forLabels("executor=" + executorName);
    }

    /**
     * MultiClassQueue passes the element count before this enqueue, so an element added to an
     * empty queue records 0. The length gauge rises by one regardless of size.
     */
    public void recordEnqueue(int size) {
        enqueueCounter.increment();
        lengthGauge.increment();
        backlogHistogram.record(size);
        ExecutionContext.logTraced("Queue:enqueue (%s)[length=%d]", executorName, size);
    }

    public void recordDequeue() {
        lengthGauge.decrement();
        ExecutionContext.logTraced("Queue:dequeue (%s)", executorName);
    }

    public void setQueueCount(int size) {
        queueCountGauge.add(size);
    }

    /**
     * Subtracts the argument, so a positive adjustment lowers the queue-count gauge.
     */
    public void adjustQueueCount(int adjustment) {
        queueCountGauge.subtract(adjustment);
    }

    /**
     * Lowers the length gauge by the whole batch in one step; also calling recordDequeue for the
     * same elements would count them twice.
     */
    public void recordDequeueBatch(int batchSize) {
        lengthGauge.subtract(batchSize);
        ExecutionContext.logTraced("Queue:dequeueBatch (%s)[count=%d]", executorName, batchSize);
    }

    public void recordQueueFull() {
        queueFullCounter.increment();
    }

    public PoolStats snapshot(Map counters) {
        PoolStats stats = new PoolStats();

        // activeCount carries the capacity gauge and totalCount the current length.
        stats.activeCount = capacityGauge.getSum();
        stats.totalCount = lengthGauge.getSum();
        stats.counters = counters;

        return stats;
    }

    public void resetMetrics() {
        // Remove all metrics of this executor
        CAPACITY.remove("executor=" + executorName);
        CURRENT_LENGTH.remove("executor=" + executorName);
        ENQUEUE_COUNT.remove("executor=" + executorName);
        QUEUE_FULL.remove("executor=" + executorName);
        QUEUE_COUNT.remove("executor=" + executorName);
        BACKLOG_AT_ENQUEUE.remove("executor=" + executorName);
    }
}
