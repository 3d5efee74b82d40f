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
 * A text metric, e.g. the last error or a status, optionally per label (several labels
 * comma-separated): each label holds its own {@link TextMetric}.
 */
public class ErrorEvent extends AbstractMetric {

  /**
   * The key of set(Object). An empty String[] joins to this same key.
   */
  private static final String NO_LABEL = "";

  /**
   * Entries stay after clear(); only remove() drops them. Keys are comma-joined, so ["a","b"] and
   * "a,b" share one text.
   */
  private final Map<String, TextMetric> textsByLabel = new ConcurrentHashMap<>();

  public ErrorEvent(String name, String helpText) {
    super(name, ValueType.STRING, Unit.NO_UNIT, helpText);
  }

  /**
   * The text of the label, created on first use.
   */
  public TextMetric text(String label) {
    return textsByLabel.computeIfAbsent(label, TextMetric::new);
  }

  public void set(Object value) {
    // String.valueOf turns a null value into the text "null".
    text(NO_LABEL).setValue(String.valueOf(value));
  }

  public void set(String label, Object value) {
    text(label).setValue(String.valueOf(value));
  }

  /**
   * Sets the text of the labels (one sample qualified by all of them).
   */
  public void set(String[] labels, Object value) {
    set(String.join(",", labels), value);
  }

  public void record(String label, Object value) {
    set(label, value);
  }

  /**
   * The text of the label, null if none is set.
   */
  /**
   * Replaces all values by the given ones, keyed by their labels (a String[] of labels or one
   * label String): labels not given are no longer reported.
   */
  public void setValues(Map<?, ?> values) {
    clear();
    for (Map.Entry<?, ?> entry : values.entrySet()) {
      // Keys other than String or String[] throw ClassCastException. A null key throws
      // NullPointerException in ConcurrentHashMap.
      text(Metric.labelOf(entry.getKey())).setValue(String.valueOf(entry.getValue()));
    }
  }

  public String getValue(String... labels) {
    TextMetric text = textsByLabel.get(String.join(",", labels));
    if (text == null) {
      return null;
    }
    // Only the text is read, so the timestamp is 0. A null sample yields null.
    ValueSample sample = text.toSample(0);
    return sample == null ? null : sample.getTextValue();
  }

  /**
   * Drops the text of the labels; it is no longer reported.
   */
  public void remove(String... labels) {
    textsByLabel.remove(String.join(",", labels));
  }

  /**
   * Clears all texts: they are no longer reported until set again.
   */
  public void clear() {
    for (TextMetric text : textsByLabel.values()) {
      text.clear();
    }
  }

  @Override
  public List<ValueSample> getSamples() {
    long now = Clock.currentTimeMillis();
    List<ValueSample> samples = new ArrayList<>();
    for (Map.Entry<String, TextMetric> entry : textsByLabel.entrySet()) {
      ValueSample sample = entry.getValue().toSample(now);
      // Texts that yield no sample, such as cleared ones, are not reported.
      if (sample == null) {
        continue;
      }
      // The unlabeled text is reported with no qualifier.
      if (entry.getKey().isEmpty()) {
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
