package com.peldavik.common.report;

/** The aggregated values of a group of files, by their index in {@link RedundancyStats}. */
public enum StatField {
  FILE_COUNT,
  LOGICAL_BYTES,
  PHYSICAL_BYTES;

  /**
   * This index reads RedundancyStats.counts, so constant order fixes the array layout.
   */
  public int getValue() {
    return ordinal();
  }
}
