/*
 * Orders histogram buckets by ascending upper bound through one shared stateless instance, which
 * toHistogram passes to List.sort; equal bounds compare as 0, so that stable sort keeps their
 * input order.
 */
package com.peldavik.common;

import java.util.Comparator;

/**
 * Compares bucket instances by their upper bound.
 */
class BucketComparator implements Comparator<HistogramBucket> {
  static final Comparator<HistogramBucket> BY_UPPER_BOUND = new BucketComparator();

  private BucketComparator() {
  }

  public int compareByUpperBound(
      HistogramBucket o1,
      HistogramBucket o2) {
    return Long.compare(o1.upperBound, o2.upperBound);
  }

  @Override
  public int compare(HistogramBucket o1, HistogramBucket o2) {
    return compareByUpperBound(o1, o2);
  }
}
