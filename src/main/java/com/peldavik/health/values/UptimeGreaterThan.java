/*
 * Suppresses all output until the operator has existed longer than the minimum uptime, measured
 * from construction, and then passes on copies of every parent sample. The parent is evaluated on
 * each call, even while output is suppressed.
 */
package com.peldavik.health.values;

import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

public class UptimeGreaterThan extends ValueFilter {
  private final long startMillis;
  private final long minUptimeMillis;

  public UptimeGreaterThan(AttributeSelection parent,
                           long minUptimeMillis) {
    super(parent);
    this.startMillis = Clock.currentTimeMillis();
    this.minUptimeMillis = minUptimeMillis;
  }

  @Override
  public Map evaluate() {
    latestData.clear();
    final Map evaluated = parent.evaluate();
    final long now = Clock.currentTimeMillis();

    latestData.clear();
    // Example: with 300000 ms, a call made exactly 300000 ms after construction still returns an
    // empty map.
    if ((now - startMillis) > minUptimeMillis) {
      for (Object o : evaluated.entrySet()) {
        Map.Entry<String, MetricSample> value = (Map.Entry<String, MetricSample>) o;
        latestData.put(value.getKey(), value.getValue().copy());
      }
    }
    return latestData;
  }
  
  @Override
  public String describe() {
    return "UptimeGreaterAs[" + minUptimeMillis + "s]";
  }

}
