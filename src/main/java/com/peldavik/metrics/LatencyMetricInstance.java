package com.peldavik.metrics;

/**
 * The histogram of one label set of a {@link LatencyMetric}.
 */
public class LatencyMetricInstance implements ByteBufferChannel {

  private final LatencyMetric metric;
  private final String[] labels;

  LatencyMetricInstance(LatencyMetric metric, String[] labels) {
    this.metric = metric;
    // The array is kept, not copied, so the caller must not change it afterwards.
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

  /**
   * A timer for the device calls of one request: it may be started and stopped once per call;
   * each stop records that call's time and returns the request's total so far.
   */
  public MetricTimer startAccumulatedTimer() {
    return new MetricTimer() {
      // Plain fields: one thread uses the timer at a time, and start must precede each stop.
      private long startNanos;
      private long totalMicros;

      @Override
      public void start() {
        startNanos = System.nanoTime();
      }

      @Override
      public long stop() {
        // Truncates to whole microseconds, e.g. 1999 ns records 1.
        long lapMicros = (System.nanoTime() - startNanos) / 1000;
        record(lapMicros);
        totalMicros += lapMicros;
        return totalMicros;
      }

      @Override
      public long stopQualified(String qualifier) {
        return stop();
      }
    };
  }
}
