/*
 * Times one interval from construction to stop and records elapsed microseconds into a
 * LatencyHistogramMetric under the qualifier fixed at creation, or unqualified when it is null;
 * start and stopQualified assert false.
 */
package com.peldavik.metrics;

/**
 * A timer for {@link LatencyHistogramMetric} with a qualifier given on
 * creation. The timer starts when it is created.
 */
class QualifiedBucketedTimer implements MetricTimer {

  final LatencyHistogramMetric histogram;

  private final long startNanos;

  private final String qualifier;

  QualifiedBucketedTimer(LatencyHistogramMetric histogram, String qualifier) {
    this.histogram = histogram;
    this.qualifier = qualifier;
    startNanos = System.nanoTime();
  }

  @Override
  public void start() {
    assert false;
  }

  @Override
  public long stop() {
    assert startNanos != 0;

    long timeMicros = (System.nanoTime() - startNanos) / 1000;

    if (qualifier == null) {
      histogram.record(timeMicros, new String[]{});
    } else {
      histogram.record(timeMicros, qualifier);
    }
    return timeMicros;
  }

  @Override
  public long stopQualified(String qualifier) {
    assert false : "Unexpected as this is already qualifed";
    assert startNanos != 0;

    // With assertions disabled this still records, using the argument rather than the stored
    // qualifier.
    long timeMicros = (System.nanoTime() - startNanos) / 1000;
    histogram.record(timeMicros, qualifier);
    return timeMicros;
  }

  public long getStartNanos() {
    return startNanos;
  }

}
