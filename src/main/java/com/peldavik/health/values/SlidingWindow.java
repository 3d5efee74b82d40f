/*
 * Keeps a time-bounded queue of sample values and timestamps for one series, plus the newest
 * sample, and turns the oldest and newest entries into one value through a DeltaFunction. add
 * throttles incoming samples and trims the queue. toTimedValue computes from whatever state add
 * left behind. The value and timestamp deques are always pushed and polled together, so their
 * entries stay paired.
 */
package com.peldavik.health.values;

import com.google.common.collect.Queues;
import com.peldavik.foundation.Clock;
import com.peldavik.monitoring.MetricSample;
import com.peldavik.proto.Metrics;

import java.util.Deque;
import java.util.Iterator;

public class SlidingWindow {
  private final Deque values;
  private final Deque timestamps;
  private Object newestValue;
  private Object computedValue;  // last computed value
  /**
   * Taken from the first sample ever added and never updated afterwards, so every output sample
   * carries those labels.
   */
  private String[] labels = null;
  /**
   * Zero marks an empty or forgotten window. add then accepts the next sample without the interval
   * check.
   */
  private long newestTimestamp = 0;
  private final double windowSeconds;
  private final double minIntervalSeconds;

  SlidingWindow(double windowSeconds, double minIntervalSeconds) {
    this.values = Queues.newArrayDeque();
    this.timestamps = Queues.newArrayDeque();
    this.windowSeconds = windowSeconds;
    this.minIntervalSeconds = minIntervalSeconds;
  }
  
  @Override
  public String toString() {
    final Object s = values.peek();
    if (s != null && newestTimestamp != 0) {
      return "<nobr>" + computedValue + " (" + newestValue
          + "@" + newestTimestamp + ","
          + ""  + s + "@" + timestamps.peek() + "#" + values.size()
          + ")<nobr>";
    }
    return "n/a";
  }

  void add(MetricSample s) {
    if (labels == null) {
      this.labels = s.getLabels();
    }
    // Skip samples that arrive before the minimum interval since the newest
    // sample has passed.
    if (newestTimestamp != 0 && newestTimestamp + (minIntervalSeconds * 1000) > s.getTimestampMillis()) {
      return;
    }

    values.add(s.getValue());
    timestamps.add(s.getTimestampMillis());
    newestValue = s.getValue();
    newestTimestamp = s.getTimestampMillis();

    final double now = windowSeconds;
    // Eviction is measured against the wall clock, not the sample time. With a 60 s window,
    // entries stamped more than 60000 ms before now are dropped, and that can include the sample
    // just added.
    while (timestamps.peek() != null && (Long) timestamps.peek() < Clock.currentTimeMillis() - 1000 * now) {
      values.poll();
      timestamps.poll();  // And then the compute function will pick up the right value.
    }
    if (values.isEmpty()) {
      // we are forgetting this window, this window should be re-created next
      // time we see values again.
      //
      newestTimestamp = 0;
    }
  }

  MetricSample toTimedValue(DeltaFunction fn) {
    return MetricSample.createSample(this.labels, computeValue(fn), newestTimestamp);
  }

  /**
   * Computes the value from the oldest and the newest sample in the window and
   * remembers it.
   */
  private Object computeValue(DeltaFunction fn) {
    // With an empty queue the oldest value is null and its timestamp is 0, while the newest value
    // is still passed on.
    computedValue = compute(
        values.peek(), timestamps.isEmpty() ? 0 : (Long) timestamps.peek(),
        newestValue, newestTimestamp, fn);
    return computedValue;
  }

  private static Object compute(Object oldValue, long timestamp1, Object newValue, long timestamp2, DeltaFunction fn) {
    if (oldValue == null && newValue == null) { // no data
      return null;
    } else if (oldValue instanceof Double || newValue instanceof Double) {
      return fn.delta((Double) oldValue, timestamp1, (Double) newValue, timestamp2);
    } else if (oldValue instanceof Metrics.CounterMap || newValue instanceof Metrics.CounterMap) {
      return fn.counterDelta((Metrics.CounterMap)oldValue, timestamp1, (Metrics.CounterMap) newValue, timestamp2);
    }
    throw new UnsupportedOperationException("Unsupported value stream type: " + (oldValue == null ? newValue : oldValue));
  }

  public void dump(String indent, StringBuilder b) {
    // newestValue and computedValue are read through toString, so dump needs at least one add and
    // one computation first.
    b.append(indent); b.append("Newest value: "); b.append(newestValue.toString()); b.append("\n");
    b.append(indent); b.append("Computed value: "); b.append(computedValue.toString()); b.append("\n");
    b.append(indent); b.append("Newest timestamp: "); b.append(newestTimestamp); b.append("\n");
    Iterator it = timestamps.iterator();
    for (Object v : values) {
      b.append(indent + "  "); b.append(v.toString()); b.append(" @ "); b.append(it.next()); b.append("\n");
    }
  }
}
