package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;

/** Tracks values over a sliding window and computes the rate of change
 * per second.
 *
 * @see AbstractWindowedOperator
 *
 */
public class MetricWindow extends AbstractWindowedOperator  {
  private final double intervalSeconds;

  public MetricWindow(AttributeSelection parent, double intervalSeconds) {
    super(parent, intervalSeconds);
    this.intervalSeconds = intervalSeconds;
  }

  @Override
  public String describe() {
    return "Rate[" + intervalSeconds + "s]";
  }

  @Override
  protected Double combineValues(Double oldValue, long oldTimestamp, Double newValue, long newTimestamp) {
    if (oldValue == null
        || newTimestamp == 0
        || oldTimestamp == newTimestamp /* prevent div by 0 below */ ) {
      // Initial value when window is just created.
      return 0d;
    }
    // Gives the change per second, since the timestamps are in milliseconds. 100 rising to 160
    // over 30000 ms gives 1000*60/30000 = 2.0.
    return 1000d * (newValue - oldValue) / (newTimestamp - oldTimestamp);
  }
}
