package com.peldavik.foundation.concurrent;

import java.util.Map;

/**
 * Transport object for thread pool stats.
 */
public class PoolStats {

  /**
   * Raw Map type; key and value types are not checked at compile time.
   */
  public Map counters;
  /**
   * Counts are plain fields with no synchronization of their own.
   */
  public long activeCount;
  public long totalCount;

  /** Newline-separated descriptions of the dynamic shards. */
  public String shardNames;
}
