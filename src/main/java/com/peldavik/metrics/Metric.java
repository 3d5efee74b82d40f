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
 * A numeric metric (a gauge unless a subclass says otherwise), optionally per label (e.g.
 * "device-id=5", several labels comma-separated): each label holds its own {@link Counter} and is
 * reported as a sample qualified by its labels. Labels never updated, or cleared since, are not
 * reported.
 */
public class Metric extends AbstractMetric {

  /**
   * The unlabeled value.
   */
  private static final String NO_LABEL = "";

  /**
   * Keys are comma-joined labels, so ["a","b"] and "a,b" share one value, and "" is the unlabeled
   * value. Entries leave only by remove().
   */
  private final Map<String, Counter> countersByLabel = new ConcurrentHashMap<>();

  public Metric(String name, Unit unit, String helpText) {
    this(name, ValueType.GAUGE, unit, helpText);
  }

  protected Metric(String name, ValueType valueType, Unit unit, String helpText) {
    super(name, valueType, unit, helpText);
  }

  /**
   * The value of the label, created on first use.
   */
  public Counter counter(String label) {
    return countersByLabel.computeIfAbsent(label, Counter::new);
  }

  /**
   * Makes the counter the value of the label.
   */
  void adopt(String label, Counter counter) {
    // Replaces any counter of the label; the previous one is no longer reported.
    countersByLabel.put(label, counter);
  }

  public void set(long value) {
    counter(NO_LABEL).set(value);
  }

  public void set(String label, long value) {
    counter(label).set(value);
  }

  /**
   * Sets the value of the labels (one sample qualified by all of them).
   */
  public void set(String[] labels, double value) {
    counter(String.join(",", labels)).set(value);
  }

  public void set(String label, double value) {
    counter(label).set(value);
  }

  public void set(double value) {
    counter(NO_LABEL).set(value);
  }

  public void add(String[] labels, double delta) {
    counter(String.join(",", labels)).add(delta);
  }

  /**
   * Replaces all values by the given ones, keyed by their labels (a String[] of labels or one
   * label String): labels not given are no longer reported.
   */
  public void setValues(Map<?, Double> values) {
    // Clears rather than removes, so labels absent from values stay in the map but are not
    // reported.
    clear();
    for (Map.Entry<?, Double> entry : values.entrySet()) {
      counter(labelOf(entry.getKey())).set(entry.getValue());
    }
  }

  static String labelOf(Object labels) {
    // Any other key type throws ClassCastException. A null key reaches ConcurrentHashMap and
    // throws NullPointerException.
    return labels instanceof String[] ? String.join(",", (String[]) labels) : (String) labels;
  }

  public void add(long delta) {
    counter(NO_LABEL).add(delta);
  }

  public void add(String label, double delta) {
    counter(label).add(delta);
  }

  public void subtract(long delta) {
    counter(NO_LABEL).subtract(delta);
  }

  public void subtract(String label, double delta) {
    counter(label).add(-delta);
  }

  public void increment() {
    counter(NO_LABEL).increment();
  }

  public void increment(String label) {
    counter(label).increment();
  }

  public void decrement() {
    counter(NO_LABEL).decrement();
  }

  public void decrement(String label) {
    counter(label).decrement();
  }

  /**
   * The value of the labels, 0 if never set.
   */
  public long get(String... labels) {
    Counter counter = countersByLabel.get(String.join(",", labels));
    // Reading does not create an entry; a removed label reads 0.
    return counter == null ? 0 : counter.getSum();
  }

  /**
   * Drops the value of the labels; it is no longer reported.
   */
  public void remove(String... labels) {
    // A Counter still held by a caller keeps counting but is no longer reported, and counter()
    // then makes a new one.
    countersByLabel.remove(String.join(",", labels));
  }

  /**
   * Clears all values: they are no longer reported until updated again.
   */
  public void clear() {
    for (Counter counter : countersByLabel.values()) {
      // Entries stay, so Counters held by callers are reported again once updated.
      counter.clear();
    }
  }

  @Override
  public List<ValueSample> getSamples() {
    long now = Clock.currentTimeMillis();
    List<ValueSample> samples = new ArrayList<>();
    for (Map.Entry<String, Counter> entry : countersByLabel.entrySet()) {
      Counter counter = entry.getValue();
      // Skips labels that were never updated or have been cleared since.
      if (!counter.exists) {
        continue;
      }
      ValueSample sample = counter.toSample(now);
      if (entry.getKey().isEmpty()) {
        // The unlabeled value is reported with no qualifier.
        sample = sample.toBuilder().clearQualifier().build();
      }
      samples.add(sample);
    }
    return samples;
  }

  @Override
  protected void clearSamples() {
    clear();
  }
}
