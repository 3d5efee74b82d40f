package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;

/**
 * A counting {@link Metric}, optionally per label.
 */
public class CounterMetric extends Metric {

  /**
   * Reported as COUNTER, though set and decrement remain available from Metric.
   */
  public CounterMetric(String name, Unit unit, String helpText) {
    super(name, ValueType.COUNTER, unit, helpText);
  }
}
