package com.peldavik.metrics;

/**
 * A channel into a histogram: one label set of a {@link Histogram} to which values are recorded.
 */
public interface ByteBufferChannel {

  /**
   * Both implementations in this package forward to Histogram.record with their fixed labels.
   */
  void record(long value);
}
