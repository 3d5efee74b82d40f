package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;

/**
 * Counters of one name, one {@link Counter} per label, see {@link CounterMetric}.
 */
public class CounterFamily extends CounterMetric {

  /**
   * Adds nothing to CounterMetric: one counter per comma-joined label key.
   */
  public CounterFamily(String name, Unit unit, String helpText) {
    super(name, unit, helpText);
  }
}
