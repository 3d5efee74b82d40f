package com.peldavik.common.report;

/** The dimensions of the file cube, by their index in a cell's coordinates. */
public enum CubeDimension {
  /**
   * The ordinal is the coordinate index; reordering moves every cube's dimensions.
   */
  SIZE_BYTES,
  CRTIME_DAYS,
  MTIME_DAYS,
  ATIME_DAYS,
  CTIME_DAYS,
  PLACEMENT,
  REDUNDANCY_METHOD;

  public int getValue() {
    return ordinal();
  }
}
