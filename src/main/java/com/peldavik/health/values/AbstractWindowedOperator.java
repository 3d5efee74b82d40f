/*
 * Turns the parent's samples into windowed values: each evaluation adds the parent's current
 * sample per key to that key's SlidingWindow and stores the window's result in latestData. The
 * window is given this operator as its DeltaFunction, which forwards doubles to the subclass's
 * combineValues and, unless overridden, rejects counter maps.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;
import com.peldavik.proto.Metrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a SlidingWindow per label key of the parent and reports, per key, the value that
 * combineValues computes from the oldest and the newest sample in the window. Windows of keys the
 * parent no longer reports are dropped.
 */
public abstract class AbstractWindowedOperator extends ValueFilter implements DeltaFunction {
  private final double windowSeconds;
  /**
   * Keyed like the parent's result map; only touched inside the synchronized evaluate.
   */
  private final Map<String, SlidingWindow> windows = new HashMap<>();

  public AbstractWindowedOperator(AttributeSelection parent, double windowSeconds) {
    super(parent);
    this.windowSeconds = windowSeconds;
  }

  protected abstract Double combineValues(Double oldValue, long oldTimestamp, Double newValue,
                                          long newTimestamp);

  @Override
  public Double delta(Double previous, long tPrevious, Double current, long tCurrent) {
    return combineValues(previous, tPrevious, current, tCurrent);
  }

  @Override
  public Metrics.CounterMap counterDelta(Metrics.CounterMap previous, long tPrevious,
                                         Metrics.CounterMap current, long tCurrent) {
    // Subclasses that accept counter-map samples must override this.
    throw new UnsupportedOperationException(describe() + " does not support counter maps");
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Map evaluate() {
    final Map<String, MetricSample> evaluated = parent.evaluate();
    // The returned map is the reused latestData, so each call replaces the previous result.
    latestData.clear();
    for (Map.Entry<String, MetricSample> entry : evaluated.entrySet()) {
      SlidingWindow window = windows.get(entry.getKey());
      if (window == null) {
        window = new SlidingWindow(windowSeconds, 0);
        windows.put(entry.getKey(), window);
      }
      window.add(entry.getValue());
      latestData.put(entry.getKey(), window.toTimedValue(this));
    }
    // A key missing from one evaluation loses its window, so if it returns it starts again from a
    // single sample.
    for (Iterator<String> keys = windows.keySet().iterator(); keys.hasNext(); ) {
      if (!evaluated.containsKey(keys.next())) {
        keys.remove();
      }
    }
    return latestData;
  }
}
