package com.peldavik.common.report;

/** Aggregated values of a group of files, indexed by {@link StatField}. */
public class RedundancyStats {

  public final long[] counts;

  public RedundancyStats(long[] values) {
    // The array is kept, not copied: StatsSource adds into it in place.
    this.counts = values;
  }

  public long getValue(int index) {
    return counts[index];
  }
}
