package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * A counter with name, unit and help text.
 */
public class Counter3 extends Counter2 {

  /**
   * Adds nothing to Counter2: counts are per label list and reported as COUNTER.
   */
  public Counter3(String name, Unit unit, String helpText) {
    super(name, unit, helpText);
  }
}
