package com.peldavik.monitoring.metrics;

import com.peldavik.foundation.logging.Logging;

import java.util.TimerTask;

/**
 * Periodically drops stale entries from the metrics buffer.
 */
class GcTask extends TimerTask {

    private final MetricsBuffer buffer;

    GcTask(MetricsBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void run() {
        // An exception would cancel the java.util.Timer and stop all later runs.
        try {
            buffer.evictStale();
        } catch (Throwable e) {
            // Throwable also covers Errors. The failure is logged and the timer runs the next GC
            // pass.
            Logging.logError(Logging.LEVEL_ERROR, this, "Metrics buffer GC failed", e);
        }
    }
}
