package com.peldavik.metrics;

/**
 * The histogram of one label set of a {@link LatencyMetric}.
 */
public class LatencyMetricInstance implements ByteBufferChannel {

  private final LatencyMetric metric;
  private final String[] labels;

  LatencyMetricInstance(LatencyMetric metric, String[] labels) {
    this.metric = metric;
    this.labels = labels;
  }

  @Override
  public void record(long valueMicros) {
    metric.record(valueMicros, labels);
  }

  /**
   * A started timer recording into this histogram when stopped.
   */
  public HistogramTimer start() {
    HistogramTimer timer = new HistogramTimer(this);
    timer.start();
    return timer;
  }
}
