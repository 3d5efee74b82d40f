package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * A latency histogram in microseconds with one {@link LatencyMetricInstance} per label set.
 */
public class LatencyMetric extends Histogram {

  public LatencyMetric(String name, String helpText, long[] bucketBoundsMicros) {
    super(name, helpText, bucketBoundsMicros, Unit.MICROSECONDS);
  }

  /**
   * The histogram of the given labels.
   */
  public LatencyMetricInstance instanceFor(String... labels) {
    // Not cached: each call makes a new instance, and instances with equal labels share one
    // histogram.
    return new LatencyMetricInstance(this, labels);
  }
}
