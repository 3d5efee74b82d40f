package com.peldavik.common.report;

/** The storage tier a file's data lies on; empty files have none. */
public enum StorageType {
  /**
   * Ordinals are the cube's placement coordinates, compared by StatsFilter and TierPredicate.
   */
  HDD,
  SSD,
  NVME,
  EXTERNAL,
  EMPTY_FILE
}
