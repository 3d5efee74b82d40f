package com.peldavik.monitoring;

/**
 * Hands out value streams of the collected metrics and evaluates the registered consumers
 * periodically.
 */
public interface MetricRegistry {

    /**
     * The samples of the metric, keyed by the values of the given primary label keys.
     */
    AttributeSelection select(String metricName, String... primaryKeys);

    /**
     * Its evaluate() then runs after every round of data stream updates until removeConsumer.
     */
    void addConsumer(EvalConsumer consumer);

    void removeConsumer(EvalConsumer consumer);

    /**
     * Start time of the last evaluation round.
     */
    long getLastEvalMs();
}
