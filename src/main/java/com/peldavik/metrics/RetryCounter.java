/*
 * Adds nothing of its own to Counter2; it only gives retry counts their own type.
 */
package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * Counts retries, see {@link Counter2}.
 */
public class RetryCounter extends Counter2 {

  public RetryCounter(String name, Unit unit, String helpText) {
    super(name, unit, helpText);
  }
}
