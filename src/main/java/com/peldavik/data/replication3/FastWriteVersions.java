/*
 * Holds the stride used by every counter it creates and defines the accepted version range, from
 * MIN_VERSION inclusive up to Integer.MAX_VALUE exclusive.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.replication2.ChecksumProvider;

public class FastWriteVersions {

  // First 10 versions are unused
  private static final long MIN_VERSION = 10L;

  private static final long MAX_VERSION = (long) Integer.MAX_VALUE;

  final long stride;

  FastWriteVersions(long stride) {
    assert (stride > 0);
    this.stride = stride;
  }

  ChecksumProvider createCounter(long begin, int fileStripeReplicationFactor) {
    // Integer division, so begin 45 with factor 4 gives base 11; a factor of zero throws
    // ArithmeticException. The asserts below run only when assertions are enabled.
    long offset = begin / fileStripeReplicationFactor;

    assert (offset >= MIN_VERSION);
    assert (offset < MAX_VERSION);

    return new FastWriteVersionCounter(this, offset);
  }

  public static boolean isValidVersion(long version) {
    return (version >= MIN_VERSION && version < MAX_VERSION);
  }
}
