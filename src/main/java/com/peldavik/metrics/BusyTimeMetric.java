package com.peldavik.metrics;

import com.peldavik.foundation.Clock;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The busy time in milliseconds per key (e.g. a device or a database): one
 * {@link BusyTimeTracker} per key, reported as a counter qualified by its key. Trackers cleared
 * since their last use are not reported.
 */
public class BusyTimeMetric extends AbstractMetric {

  /**
   * Entries are dropped only by remove(); clearSamples keeps them, so trackers held by callers
   * report again after their next use.
   */
  private final Map<String, BusyTimeTracker> trackersByKey = new ConcurrentHashMap<>();

  public BusyTimeMetric(String name, String helpText) {
    super(name, ValueType.COUNTER, Unit.MILLISECONDS, helpText);
  }

  /**
   * The tracker of the key, created on first use.
   */
  public BusyTimeTracker getOrCreate(String key) {
    // The tracker is built from the key, and its name becomes the sample's qualifier.
    return trackersByKey.computeIfAbsent(key, BusyTimeTracker::new);
  }

  public void remove(String key) {
    // A tracker still held after removal is no longer reported, and getOrCreate makes a new one.
    trackersByKey.remove(key);
  }

  @Override
  public List<ValueSample> getSamples() {
    long now = Clock.currentTimeMillis();
    List<ValueSample> samples = new ArrayList<>();
    for (BusyTimeTracker tracker : trackersByKey.values()) {
      if (!tracker.exists) {
        continue;
      }
      samples.add(ValueSample.newBuilder().addQualifier(tracker.name)
          .setDoubleValue(tracker.getBusyTimeMs()).setTimestampMillis(now).build());
    }
    return samples;
  }

  @Override
  protected void clearSamples() {
    for (BusyTimeTracker tracker : trackersByKey.values()) {
      tracker.clear();
    }
  }
}
