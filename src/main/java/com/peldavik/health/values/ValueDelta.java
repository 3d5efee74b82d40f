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
  protected Double combineValues(Double oldValue, long timeStamp1, Double newValue,
                                 long timeStamp2) {
    if (oldValue == null
        || timeStamp2 == 0 /* zero just created, a bit fuzzy to detect it. */
        || timeStamp1 == timeStamp2) {
      return 0d;
    }
    // Gives the absolute change over the window, not a rate. 100 rising to 160 gives 60.
    return newValue - oldValue;
  }


}
