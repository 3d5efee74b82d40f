/*
 * Holds one operation kind's in-flight counter and latency histogram, which OperationTimer updates
 * as operations start and end.
 */
package com.peldavik.metadata;

import com.peldavik.metrics.Counter;
import com.peldavik.metrics.LatencyMetricInstance;

class PerOperationMetrics {
    Counter requestGauge;
    LatencyMetricInstance durationHistogram;

    PerOperationMetrics(Counter requestGauge, LatencyMetricInstance durationHistogram) {
        this.requestGauge = requestGauge;
        this.durationHistogram = durationHistogram;
    }

}
