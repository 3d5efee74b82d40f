package com.peldavik.common.report;

/**
 * What a distribution shows, which decides its buckets: the fixed buckets of a file cube
 * dimension, all listed even when empty, or (DEFAULT) only the buckets that hold files.
 */
public enum StatKind {
  /**
   * Null buckets: distribution lists only coordinates that occur, with no zero-filled buckets.
   */
  DEFAULT(null),
  FILE_SIZE(FileCube.SIZE_BUCKETS),
  CREATION_AGE(FileCube.DAYS_FORWARD);

  private final long[] buckets;

  StatKind(long[] buckets) {
    this.buckets = buckets;
  }

  long[] getBuckets() {
    return buckets;
  }
}
