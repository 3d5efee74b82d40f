/*
 * Times one interval for a LatencyHistogramMetric and records it in whole microseconds, either
 * unqualified or under a qualifier given at stop.
 */
package com.peldavik.metrics;

/**
 * Timer for {@link LatencyHistogramMetric}.
 */
public class BucketedTimer implements MetricTimer {

  final LatencyHistogramMetric histogram;

  private long startNanos;

  BucketedTimer(LatencyHistogramMetric histogram) {
    this.histogram = histogram;
  }

  @Override
  public void start() {
    // One start per timer: stop never clears startNanos, so starting the same timer again trips
    // this assertion.
    assert startNanos == 0;
    startNanos = System.nanoTime();
  }

  @Override
  public long stop() {
    assert startNanos != 0;

    long timeMicros = (System.nanoTime() - startNanos) / 1000;
    histogram.record(timeMicros, new String[] {});
    return timeMicros;
  }

  @Override
  public long stopQualified(String qualifier) {
    assert startNanos != 0;

    long timeMicros = (System.nanoTime() - startNanos) / 1000;
    histogram.record(timeMicros, qualifier);
    return timeMicros;
  }

  public long getStartNanos() {
    return startNanos;
  }

}
