package com.peldavik.common.report;

import java.util.function.Predicate;

/**
 * Selects the file cube cells (their coordinates) of small files on HDD accessed lately: no larger
 * than {@link FileStatistics#LARGE_FILE_THRESHOLD} and accessed within the last
 * {@link #RECENT_ACCESS_DAYS} days, files that would be better placed on flash.
 */
public class StatsFilter implements Predicate<long[]> {

  static final long RECENT_ACCESS_DAYS = 7L;

  /** @param statistics the statistics the filtered totals are for */
  public StatsFilter(FileStatistics statistics) {
  }

  @Override
  public boolean test(long[] coordinates) {
    // Coordinates are bucket upper bounds. The size test keeps buckets up to LARGE_FILE_THRESHOLD,
    // and the access test keeps the DAYS_BACK buckets 0, 1 and 7.
    return coordinates[CubeDimension.PLACEMENT.getValue()] == StorageType.HDD.ordinal()
        && coordinates[CubeDimension.SIZE_BYTES.getValue()] <= FileStatistics.LARGE_FILE_THRESHOLD
        && coordinates[CubeDimension.ATIME_DAYS.getValue()] <= RECENT_ACCESS_DAYS;
  }
}
