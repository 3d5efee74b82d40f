/*
 * Passes on only those parent samples whose timestamp lies less than the interval before the
 * current clock time. The same sample objects are put into latestData without copying.
 */
package com.peldavik.health.values;

import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/** Keeps only values whose timestamp is younger than the given interval.
 *
 */
public class MetricAge extends ValueFilter {
  /**
   * One minute. The constructor asserts that the interval is at least this long, and the assert
   * only fires when assertions are enabled.
   */
  public static final long MIN_INTERVAL_MS = 1 * 60 * 1000;   // must be longer than scrape + eval interval
  private final long intervalMillis;

  public MetricAge(AttributeSelection parent, long intervalMillis) {
    super(parent);
    assert intervalMillis >= MIN_INTERVAL_MS : "Has to be longer than scrape + eval interval";
    this.intervalMillis = intervalMillis;
  }

  @Override
  public Map evaluate() {
    latestData.clear();
    final Map evaluated = parent.evaluate();
    final long now = Clock.currentTimeMillis();

    for (Object o : evaluated.entrySet()) {
      Map.Entry<String, MetricSample> sampleEntry = (Map.Entry<String, MetricSample>) o;
      MetricSample value = sampleEntry.getValue();
      // Example: with a 120000 ms interval, a sample stamped 119999 ms ago is kept and one stamped
      // exactly 120000 ms ago is dropped. A timestamp in the future gives a negative age, so that
      // sample is kept.
      if (now - value.getTimestampMillis() < intervalMillis) {
        latestData.put(sampleEntry.getKey(), sampleEntry.getValue());
      }
    }
    return latestData;
  }

  @Override
  public String describe() {
    // Integer division shows whole seconds, so 90500 ms reads as 90s.
    return "RecentValue[<" + intervalMillis/1000 + "s]";
  }



}
