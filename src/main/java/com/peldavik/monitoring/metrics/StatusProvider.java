package com.peldavik.monitoring.metrics;

/**
 * A status source for a status page: refreshed before the page renders it (its toString()).
 */
public interface StatusProvider {

    /**
     * Called right before each render, so toString() reflects current values.
     */
    void refresh();
}
