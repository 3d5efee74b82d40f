package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Removes a label from the samples and sums the samples that then share their remaining labels.
 * Example: label "device-id" folds [device-id=1,host=a] and [device-id=2,host=a] into one sample
 * [host=a] holding the sum of both values.
 */
public class LabelFilter extends ValueFilter {
  /**
   * One combiner serves every instance; samples that fold together are summed through it.
   */
  private static final Combiner sumCombiner = new SumCombiner();

  private final String label;

  public LabelFilter(AttributeSelection parent, String label) {
    super(parent);
    this.label = label;
  }

  @Override
  public synchronized Map evaluate() {
    // Cleared first so that samples from an earlier evaluation never fold into this one.
    latestData.clear();
    final Map parentData = parent.evaluate();
    for (Object eo : parentData.values()) {
      // Works on a copy, so the parent's sample labels stay unchanged.
      MetricSample sample = ((MetricSample) eo).copy();
      sample.removeLabelPrefix(label);
      // removeLabelPrefix may leave null slots when several labels match.
      String[] labels = Stream.of(sample.getLabels()).filter(Objects::nonNull)
          .toArray(String[]::new);
      // Samples fold only when their remaining labels match in the same order. If no labels
      // remain, all samples fold into one.
      String key = String.join(",", labels);

      MetricSample prev = latestData.get(key);
      if (prev == null) {
        // The first sample under a key keeps its own copy, with the null slots dropped.
        sample.setLabels(labels);
        latestData.put(key, sample);
      } else {
        // Later samples only update the first one: the newer timestamp wins and the values are
        // summed.
        prev.set(Math.max(prev.getTimestampMillis(), sample.getTimestampMillis()), labels,
            combineValues(prev.getValue(), sample.getValue()));
      }
    }
    return latestData;
  }

  private static Object combineValues(Object value1, Object value2) {
    if (value1 instanceof Double && value2 instanceof Double) {
      return sumCombiner.combineNumbers((Double) value1, (Double) value2);
    } else if (value1 instanceof String && value2 instanceof String) {
      return sumCombiner.combineStrings((String) value1, (String) value2);
    }
    // A mix of types, or any other type, fails the whole evaluation.
    throw new UnsupportedOperationException("Unsupported value type: " + value1);
  }

  @Override
  public String describe() {
    return "RemoveLabel[" + label + "]";
  }
}
