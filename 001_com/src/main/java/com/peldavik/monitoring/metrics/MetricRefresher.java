package com.peldavik.monitoring.metrics;

/**
 * Brings metric values up to date before they are read.
 */
public interface MetricRefresher {

    void refresh();
}
