package com.peldavik.monitoring.metrics;

import com.peldavik.foundation.ErrorResponseException;

/**
 * Brings metric values up to date before they are read.
 */
public interface MetricRefresher {

    /**
     * Refreshes for a caller that reports a failure to its client (the push sink answers with the
     * error response).
     */
    void refresh() throws ErrorResponseException;

    /**
     * Refreshes for a reader that cannot report a failure.
     */
    void refreshNow();
}
