package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * Histograms which represent latency time in bucketed microsecond
 * distributions. If you are interested in compact data only, use
 * {@link #COMPACT_BOUNDS_MICROS}.
 */
public class LatencyHistogramMetric extends Histogram {

  /**
   * Unused here.
   */
  private static final int CAPACITY = 1000;

  /**
   * Buckets from 10us up to 15min.
   */
  public final static long LATENCY_BOUNDS_MICROS[] = { 0L, 10L, 50L, 100L, 500L, 1000L, 2000L,
      3000L, 4000L, 5000L, 10000L, 15000L, 20000L, 30000L, 40000L, 50000L, 100000L, 200000L,
      300000L, 400000L, 500000L, 1000000L, 2000000L, 3000000L, 4000000L, 5000000L, 10000000L,
      20000000L, 30000000L, 60000000L, 120000000L, 600000000L, 900000000L };

  /**
   * Compact bucket bounds in microseconds.
   */
  public final static long COMPACT_BOUNDS_MICROS[] = { 0L, 1L, 5L, 10L, 20L, 30L, 40L, 50L, 80L,
      100L, 200L, 300L, 400L, 500L, 800L, 1000L, 5000L, 10000L, 100000L, 500000L, 1000000L,
      10000000L, 30000000L, 60000000L, 120000000L, 600000000L };

  /**
   *
   * @param name of the metric
   * @param description of the metric
   * @param initialBoundValue the initial bound value
   * @param numberOfBuckets number of buckets
   */
  public LatencyHistogramMetric(String name, String description, int initialBoundValue,
      int numberOfBuckets) {
    // Bounds come from exponentialBounds, e.g. (10, 4) gives {0, 10, 20, 40, 80}.
    super(name, description, exponentialBounds(initialBoundValue, numberOfBuckets), Unit.MICROSECONDS);
  }

  /**
   *
   * @param name of the metric
   * @param description of the metric
   * @param bucketBounds bucket bounds in microseconds
   */
  public LatencyHistogramMetric(String name, String description, long bucketBounds[]) {
    super(name, description, bucketBounds, Unit.MICROSECONDS);
  }

  /**
   * Creates and starts a timer for this histogram.
   */
  public BucketedTimer startTimer() {
    // Unlike qualifiedTimer(), this timer must be started explicitly; here it is started before
    // being returned.
    final BucketedTimer timer = new BucketedTimer(this);
    timer.start();

    return timer;
  }

  public MetricTimer qualifiedTimer(String qualifier) {
    // Starts timing in its constructor, so no start() call is needed.
    return new QualifiedBucketedTimer(this, qualifier);
  }

  /**
   * Bounds starting at 0, then doubling from the given bound.
   */
  static long[] exponentialBounds(int bound, int numberOfBuckets) {
    // One bound more than the bucket count, because the list starts with 0.
    final long[] bucketBounds = new long[numberOfBuckets + 1];
    bucketBounds[0] = 0L;
    int valueToSet = bound;
    for (int i = 1; i < numberOfBuckets + 1; i++) {
      bucketBounds[i] = valueToSet;
      // int doubling overflows once values pass Integer.MAX_VALUE, so large bounds or many buckets
      // produce negative bounds.
      valueToSet = valueToSet * 2;
    }
    return bucketBounds;
  }
}
