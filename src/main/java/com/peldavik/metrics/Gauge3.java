package com.peldavik.metrics;

import com.peldavik.foundation.Clock;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * It is basically an incrementing and decrementing counter.
 */
public class Gauge3 extends AbstractMetric {

  /**
   * Stored as a long and reported as a double sample.
   */
  private final AtomicLong value;

  /**
   * True if this metric was updated since last reset. Need to be volatile since
   * a clear might happen concurrently.
   */
  private volatile boolean updated;

  public Gauge3(String name, Unit unit, String description) {
    super(name, ValueType.GAUGE, unit, description);

    value = new AtomicLong();
  }

  public void increment() {
    updated = true;

    value.incrementAndGet();
  }

  public void decrement() {
    updated = true;

    value.decrementAndGet();
  }

  public void set(long newValue) {
    updated = true;

    value.set(newValue);
  }

  public void add(long delta) {
    updated = true;

    value.addAndGet(delta);
  }

  public void subtract(long delta) {
    updated = true;

    value.addAndGet(-1L * delta);
  }

  public long get() {
    return value.get();
  }

  @Override
  public List collectSamples() {
    // A gauge never updated since creation or the last clear reports no samples, which
    // MetricReader treats as "n/a".
    if (!updated) {
      return Collections.emptyList();
    }

    // Carries no qualifiers, so only unqualified readers find it.
    return Arrays.asList(new ValueSample[] { ValueSample.newBuilder().setDoubleValue(value.get())
        .setTimestampMillis(Clock.currentTimeMillis()).build() });
  }

  /**
   * Set the counter to 0 and set the updated marker to false.
   */
  public void clear() {
    // Cleared before zeroing, so an update racing with clear may set updated and then be reset to
    // 0.
    updated = false;

    value.set(0);
  }

  @Override
  protected void onClear() {
    clear();
  }

}
