package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * A counter, optionally per label, see {@link Counter2}.
 */
public class SimpleCounter extends Counter2 {

  /**
   * Adds nothing to Counter2: counts are per label list and reported as COUNTER.
   */
  public SimpleCounter(String name, Unit unit, String helpText) {
    super(name, unit, helpText);
  }
}
