package com.peldavik.common.report;

/** How a file's data is protected; stored by ordinal in the data cube's redundancy dimension. */
public enum RedundancyClass {
  /**
   * Ordinals are stored in cubes; reordering or inserting constants changes what stored data
   * means.
   */
  UNREPLICATED,
  REPLICATED,
  EC,
  MIXED,
  EXTERNAL,
  UNKNOWN
}
