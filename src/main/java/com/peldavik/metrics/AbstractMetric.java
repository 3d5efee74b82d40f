package com.peldavik.metrics;

import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.Metrics.MetricDescription.ValueType;
import com.peldavik.proto.Metrics.ValueSample;

import java.util.List;

/**
 * Base of the metrics: a name, a description (value type and unit) and a help text. A metric
 * registers itself with its pool on construction, the process-wide {@link MetricRegistry} unless
 * a pool is given. Subclasses provide their samples by overriding {@link #getSamples()} or
 * {@link #collectSamples()}.
 */
public abstract class AbstractMetric {

  private final String name;
  private final MetricDescription description;
  private final String helpText;

  protected AbstractMetric(String name, ValueType valueType, Unit unit, String helpText) {
    this(MetricRegistry.getInstance(), name, valueType, unit, helpText);
  }

  protected AbstractMetric(MetricPool pool, String name, ValueType valueType, Unit unit,
      String helpText) {
    this.name = name;
    // The description carries the same name as the metric.
    this.description = MetricDescription.newBuilder().setName(name).setValueType(valueType)
        .setUnit(unit).build();
    this.helpText = helpText;
    // Registered inside the constructor, so subclass fields are not yet set when the pool first
    // gets the metric.
    pool.register(this);
  }

  public String getName() {
    return name;
  }

  public MetricDescription getDescription() {
    return description;
  }

  public String getHelpText() {
    return helpText;
  }

  /**
   * The current samples; the same as {@link #getSamples()}.
   */
  public List collectSamples() {
    // A subclass must override at least one of collectSamples and getSamples, since each default
    // calls the other.
    return getSamples();
  }

  public List<ValueSample> getSamples() {
    return (List<ValueSample>) collectSamples();
  }

  /**
   * Forgets the values, so the metric reports no samples until it is updated again.
   */
  protected void onClear() {
    // Subclasses that keep values override clearSamples; by default nothing is cleared.
    clearSamples();
  }

  protected void clearSamples() {
  }
}
