package com.peldavik.foundation.concurrent;

/**
 * Api to be implemented by sources that supply stats.
 */
public interface StatsSource {

  /**
   * Returns the request stats of this source.
   */
  RequestStats getRequestStats();

  /**
   * Returns stats about the internal state of this pool.
   */
  PoolStats getPoolStats();
}
