package com.peldavik.metrics;

import com.google.common.collect.Lists;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.List;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * A simple counter. You can increment/decrement or set a numeric value.
 */
public class Counter {

  private final String name;
  private final List qualifiers;
  private final DoubleAdder adder;

  /**
   * True if this metric was updated since last reset. Need to be volatile since
   * a clear might happen concurrently.
   */
  volatile boolean exists;

  Counter(String name) {
    this.name = name;
    // A comma-separated name becomes one qualifier per part, e.g. "a,b" gives [a, b].
    if (name.contains(",")) {
      qualifiers = Lists.newArrayList(name.split(","));
    } else {
      qualifiers = Lists.newArrayList(new String[] { name });
    }
    this.adder = new DoubleAdder();
    // Every mutator sets exists, so a counter cleared by clear() reappears on its next update.
    exists = true;
  }

  /**
   * A counter of its own, exported as the unlabeled value of a {@link CounterMetric} of this name.
   */
  public Counter(String name, Unit unit, String helpText) {
    this("");
    new CounterMetric(name, unit, helpText).adopt("", this);
  }

  public String getName() {
    return name;
  }

  public void increment() {
    exists = true;
    adder.add(1);
  }

  public void decrement() {
    exists = true;
    adder.add(-1);
  }

  public void add(long delta) {
    exists = true;
    adder.add(delta);
  }

  public void add(double delta) {
    exists = true;
    adder.add(delta);
  }

  public void subtract(long delta) {
    exists = true;
    adder.add(-delta);
  }

  public void set(long value) {
    exists = true;
    // reset then add is not atomic, so a concurrent add may be lost or counted twice.
    adder.reset();
    adder.add(value);
  }

  /**
   * Sets a value that may have a fraction (e.g. a load average or a ratio).
   */
  public void set(double value) {
    exists = true;
    adder.reset();
    adder.add(value);
  }

  public void reset() {
    exists = true;
    adder.reset();
  }

  public void clear() {
    // Unlike reset(), this also marks the counter as not updated since the last reset.
    exists = false;
    adder.reset();
  }

  /**
   * Create a snapshot of the current value.
   *
   * @param timestampMillis
   *            Timestamp to set.
   * @return proto snapshot
   */
  ValueSample toSample(long timestampMillis) {
    // The sum is read without locking, so concurrent updates may be only partly
    // included.
    return ValueSample.newBuilder().addAllQualifier(qualifiers).setDoubleValue(adder.sum())
        .setTimestampMillis(timestampMillis).build();
  }

  public long getSum() {
    return (long) adder.sum();
  }
}
