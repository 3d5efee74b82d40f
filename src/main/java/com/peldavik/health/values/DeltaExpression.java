/*
 * Computes a counter's growth over a window by handing both the double path and the counter-map
 * path to one CounterDelta.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.proto.Metrics;

/**
 * Growth of a counter (a double or a counter map) over a sliding window.
 */
public class DeltaExpression extends AbstractWindowedOperator {
  /**
   * A separate copy, since the parent's field is private; used only by describe.
   */
  private final double windowSeconds;
  private final CounterDelta counterDelta = new CounterDelta();

  public DeltaExpression(AttributeSelection parent, double windowSeconds) {
    super(parent, windowSeconds);
    this.windowSeconds = windowSeconds;
  }

  @Override
  protected Double combineValues(Double oldValue, long oldTimestamp, Double newValue,
                                 long newTimestamp) {
    return counterDelta.delta(oldValue, oldTimestamp, newValue, newTimestamp);
  }

  /**
   * Overrides the parent's rejection so that counter-map samples are supported.
   */
  @Override
  public Metrics.CounterMap counterDelta(Metrics.CounterMap previous, long tPrevious,
                                         Metrics.CounterMap current, long tCurrent) {
    return counterDelta.counterDelta(previous, tPrevious, current, tCurrent);
  }

  @Override
  public String describe() {
    // A 60-second window prints as "Delta[60.0s]".
    return "Delta[" + windowSeconds + "s]";
  }
}
