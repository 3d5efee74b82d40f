package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * An incrementing and decrementing counter, see {@link Gauge3}.
 */
public class Gauge2 extends Gauge3 {

  /**
   * Adds nothing to Gauge3; all behaviour comes from it.
   */
  public Gauge2(String name, Unit unit, String description) {
    super(name, unit, description);
  }
}
