/*
 * Reports the plain difference between the newest and the oldest value in a window. It returns
 * zero when there is no older value, when the newest timestamp is zero, or when both timestamps
 * are equal.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;

public class ValueDelta extends AbstractWindowedOperator {
  private final double windowSeconds;

  public ValueDelta(AttributeSelection parent, double windowSeconds) {
    super(parent, windowSeconds);
    this.windowSeconds = windowSeconds;
  }

  @Override
  public String describe() {
    return "ValueDelta[" + windowSeconds + "s]";
  }

  @Override
  protected Double combineValues(Double oldValue, long oldTimestamp, Double newValue,
                                 long newTimestamp) {
    if (oldValue == null
        || newTimestamp == 0 /* zero just created, a bit fuzzy to detect it. */
        || oldTimestamp == newTimestamp) {
      return 0d;
    }
    // Example: 40 then 55 gives 15, whatever the time between the two samples.
    return newValue - oldValue;
  }


}
