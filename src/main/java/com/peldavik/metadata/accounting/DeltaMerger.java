/*
 * Merge function for a map's compute that adds a fixed delta to a Long. It returns the delta alone
 * when no value is present yet, and otherwise returns the sum.
 */
package com.peldavik.metadata.accounting;

import java.util.function.BiFunction;

class DeltaMerger implements BiFunction<byte[], Long, Long> {
  final long delta;
  final UsageAccumulator owner;

  DeltaMerger(UsageAccumulator owner, long delta) {
    this.owner = owner;
    this.delta = delta;
  }

  public Long sumWith(byte[] key, Long current) {
    return current == null ? delta : current + delta;
  }

  @Override
  public Long apply(byte[] key, Long current) {
    return sumWith(key, current);
  }
}
