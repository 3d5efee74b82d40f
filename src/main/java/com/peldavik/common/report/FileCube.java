package com.peldavik.common.report;

/**
 * The files of a query by {@link CubeDimension} (sizes and ages as bucket upper bounds, placement
 * and redundancy as enum ordinals), with the {@link StatField} values of each cell.
 */
public class FileCube extends DataCube {

  /**
   * Binary units: SIZE_BUCKETS bounds are powers of 1024, so 4 * KIB is 4096 bytes.
   */
  private static final long KIB = 1024L;
  private static final long MIB = 1024L * KIB;
  private static final long GIB = 1024L * MIB;

  /** Logical file size buckets, in bytes. */
  public static final long[] SIZE_BUCKETS = {
      0L, 4 * KIB, 64 * KIB, 512 * KIB, FileStatistics.LARGE_FILE_THRESHOLD, 64 * MIB,
      512 * MIB, 4 * GIB, 32 * GIB, 256 * GIB, 2048 * GIB};
  /** Day buckets for recent times: last access and modification, retention dates. */
  public static final long[] DAYS_BACK = {0L, 1L, 7L, 30L, 90L, 180L, 365L, 730L, 1825L, 3650L};
  /** Day buckets for creation and change times. */
  public static final long[] DAYS_FORWARD = {1L, 7L, 30L, 365L, 730L, 1095L, 1825L, 3650L, 7300L};

  private static final long SECONDS_PER_DAY = 24L * 3600L;

  public FileCube() {
    super(namesOf(CubeDimension.values()), namesOf(StatField.values()));
  }

  /**
   * The upper bound of the first bucket holding the value; values above the last bound fall into
   * the last bucket.
   */
  public static long bucket(long[] buckets, long value) {
    // Bounds must be ascending, since the first bound not below the value wins. With SIZE_BUCKETS,
    // 5000 bytes gives 65536 (64 KiB), and 0 or a negative value gives 0.
    for (long bound : buckets) {
      if (value <= bound) {
        return bound;
      }
    }
    // A value above every bound is counted in the last bucket: 3000 GiB lands in the 2048 GiB
    // bucket.
    return buckets[buckets.length - 1];
  }

  /** Whole days from the timestamp to now (both in seconds): negative for a future timestamp. */
  public static long daysBetween(long nowSeconds, long timestampSeconds) {
    // floorDiv rounds down, not toward zero: 86399 s back gives 0, and 1 s ahead gives -1 rather
    // than 0.
    return Math.floorDiv(nowSeconds - timestampSeconds, SECONDS_PER_DAY);
  }
}
