package com.peldavik.metrics;

import com.peldavik.foundation.Clock;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.DoubleAdder;

/**
 * A counter, optionally per label set (e.g. "volume-uuid=..."): each label set is counted on its
 * own and reported as a sample qualified by its labels.
 */
public class Counter2 extends AbstractMetric {

  /**
   * Keys are label lists compared element by element: ["a","b"] and ["a,b"] are different label
   * sets. The empty list is the unlabeled count.
   */
  private final Map<List<String>, DoubleAdder> countsByLabels = new ConcurrentHashMap<>();

  public Counter2(String name, Unit unit, String helpText) {
    super(name, ValueType.COUNTER, unit, helpText);
  }

  private DoubleAdder counter(String... labels) {
    // The key is a view of the caller's array, so that array must not change afterwards.
    return countsByLabels.computeIfAbsent(Arrays.asList(labels), key -> new DoubleAdder());
  }

  public void increment() {
    counter().add(1);
  }

  public void increment(String label) {
    counter(label).add(1);
  }

  public void increment(double delta) {
    counter().add(delta);
  }

  public void incrementBy(double delta) {
    counter().add(delta);
  }

  public void add(double delta) {
    counter().add(delta);
  }

  public void add(String label, double delta) {
    counter(label).add(delta);
  }

  public void add(String[] labels, double delta) {
    counter(labels).add(delta);
  }

  /**
   * Sets the count of the labels, e.g. to an absolute count read elsewhere.
   */
  public void set(String[] labels, double value) {
    DoubleAdder counter = counter(labels);
    // DoubleAdder has no setter, so the count is reset and the value then added.
    counter.reset();
    counter.add(value);
  }

  public void incrementLabeled(String label, double delta) {
    counter(label).add(delta);
  }

  /**
   * Makes the label set known with a count of 0, so it is reported before its first increment.
   */
  public void register(String... labels) {
    // This only creates the entry. clearSamples drops it, so register again after a clear to keep
    // reporting 0.
    counter(labels);
  }

  /**
   * Drops the count of the label set; it is no longer reported.
   */
  public void removeLabels(String... labels) {
    countsByLabels.remove(Arrays.asList(labels));
  }

  public void remove(String... labels) {
    removeLabels(labels);
  }

  public void reset() {
    countsByLabels.clear();
  }

  /**
   * The count of the label set, 0 if it was never counted.
   */
  public double get(String... labels) {
    // Reading does not create an entry, unlike the update methods.
    DoubleAdder adder = countsByLabels.get(Arrays.asList(labels));
    return adder == null ? 0 : adder.sum();
  }

  @Override
  public List<ValueSample> getSamples() {
    long now = Clock.currentTimeMillis();
    List<ValueSample> samples = new ArrayList<>();
    for (Map.Entry<List<String>, DoubleAdder> entry : countsByLabels.entrySet()) {
      samples.add(ValueSample.newBuilder().addAllQualifier(entry.getKey())
          .setDoubleValue(entry.getValue().sum()).setTimestampMillis(now).build());
    }
    return samples;
  }

  @Override
  protected void clearSamples() {
    reset();
  }
}
