package com.peldavik.common.report;

import java.util.function.Predicate;

/** Selects the file cube cells (their coordinates) of files placed on one storage tier. */
public class TierPredicate implements Predicate<long[]> {

  private final StorageType tier;

  public TierPredicate(StorageType tier) {
    this.tier = tier;
  }

  @Override
  public boolean test(long[] coordinates) {
    // Matching by ordinal, so the StorageType order must match the order the data was written
    // with.
    return coordinates[CubeDimension.PLACEMENT.getValue()] == tier.ordinal();
  }
}
