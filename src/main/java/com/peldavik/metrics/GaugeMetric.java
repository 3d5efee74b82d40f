package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * A gauge {@link Metric}, optionally per label.
 */
public class GaugeMetric extends Metric {

  /**
   * Uses Metric's public constructor, so the value type is GAUGE.
   */
  public GaugeMetric(String name, Unit unit, String helpText) {
    super(name, unit, helpText);
  }
}
