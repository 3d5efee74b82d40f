package com.peldavik.common;

/**
 * Simply holds values about the histograms received bucket.
 */
class HistogramBucket {
  /**
   * Inclusive lower edge of the range in the source counter map; converted into an upper bound by
   * pairing with the next bucket.
   */
  final long upperBound;
  long cumulativeCount;

  HistogramBucket(long upperBound, long cumulativeCount) {
    assert upperBound >= 0;
    this.upperBound = upperBound;
    this.cumulativeCount = cumulativeCount;
  }
}
