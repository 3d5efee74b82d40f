package com.peldavik.health.values;

import com.peldavik.proto.Metrics;

/**
 * Combines the oldest and the newest value of a SlidingWindow into one value.
 */
interface DeltaFunction {

  /**
   * previous and tPrevious are the oldest window entry; current and tCurrent are the newest.
   */
  Double delta(Double previous, long tPrevious, Double current, long tCurrent);

  Metrics.CounterMap counterDelta(Metrics.CounterMap previous, long tPrevious,
                                  Metrics.CounterMap current, long tCurrent);
}
