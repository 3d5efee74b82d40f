package com.peldavik.foundation.concurrent.scheduler;

import com.peldavik.metrics.MetricTimer;

/**
 * Gives the timer of the wait in a device's scheduler queue for a request priority (negative: low).
 */
public interface SchedulingLatencyProvider {
  /**
   * Passed as a method reference to the PriorityCounters of each device executor.
   */
  MetricTimer getSchedulingLatency(int priority);
}
