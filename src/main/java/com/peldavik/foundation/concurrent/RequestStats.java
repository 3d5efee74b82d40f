package com.peldavik.foundation.concurrent;

/**
 * Plain holder of request stats.
 */
public class RequestStats {

  /** Name of the thing that has stats. */
  public String statsName;
  /**
   * Public mutable fields, filled by the stats source and read as-is.
   */
  public long requests;
  public long errors;
  public long bytes;
  public String label;
  public boolean closed;
}
