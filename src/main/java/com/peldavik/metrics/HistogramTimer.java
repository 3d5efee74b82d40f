package com.peldavik.metrics;

/**
 * Timer that records the elapsed microseconds into a histogram. Not thread
 * safe; a running timer cannot be started again before it is stopped.
 */
public class HistogramTimer implements MetricTimer {
  private final ByteBufferChannel histogram;
  /**
   * Zero means "not running"; start() asserts this, and stop() resets it.
   */
  private long startNanos;

  HistogramTimer(ByteBufferChannel histogram) {
    this.histogram = histogram;
  }

  @Override
  public void start() {
    assert startNanos == 0;
    startNanos = System.nanoTime();
  }

  @Override
  public long stop() {
    // Nanoseconds truncated to whole microseconds, e.g. 1999 ns records 1.
    long timeMicros = (System.nanoTime() - startNanos) / 1000;
    startNanos = 0;

    histogram.record(timeMicros);
    return timeMicros;
  }

  @Override
  public long stopQualified(String qualifier) {
    // Fails only with assertions enabled; otherwise nothing is recorded and 0 is returned.
    assert false : "Use LatencyHistogramMetric for dynamically sharded histograms";
    return 0;
  }
}
