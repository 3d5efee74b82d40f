package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/**
 * Groups by tag first and reduces the rows in this group with a combiner.
 * The result is compacted into one metric sample per group.
 *
 * If tagKey is empty-string, all samples are reduced into one.
 */
public class ReduceBy extends TaggedOperator {
  /** a simple dependency injection way parameterize the 'Sum' strategy. */
  private final Combiner combiner;

  /**
   * A non-empty tagKey groups samples by their label that starts with tagKey.
   */
  public ReduceBy(AttributeSelection parent, String tagKey, Combiner combiner) {
    super(parent, tagKey);
    assert tagKey != null;

    this.combiner = combiner;
  }
  public ReduceBy(AttributeSelection parent, Combiner combiner) {
    super(parent, "");
    this.combiner = combiner;
  }

  @Override
  public Map evaluate() {
    latestData.clear();

    final Map parentData = parent.evaluate();
    for (Object eo : parentData.values()) {
      MetricSample sample = (MetricSample) eo;
      String matchingTag = sample.findLabelWithPrefix(tagKey);
      // Samples lacking the label are merged with each other into the "" group.
      if (matchingTag == null || tagKey.isEmpty()) {  // Single entry mode !
        matchingTag = "";
      }

      MetricSample prev = latestData.get(matchingTag);
      if (prev == null) {
        // The first sample of a group is copied, because its value and timestamp are changed in
        // place below.
        prev = sample.copy();
        latestData.put(matchingTag, prev);
      } else {
        // Keeps the newest timestamp of the group and the labels of its first sample, and folds in
        // the new value.
        prev.set(Math.max(prev.getTimestampMillis(), sample.getTimestampMillis()),
            prev.getLabels(), combineValues(prev.getValue(), sample.getValue()));
      }
      prev.keepLabelPrefix(tagKey);
    }
    return latestData;
  }

  private Object combineValues(Object value1, Object value2) {
    if (value1 instanceof Double && value2 instanceof Double) {
      return combiner.combineNumbers((Double)value1, (Double)value2);
    } else if (value1 instanceof String && value2 instanceof String) {
      return combiner.combineStrings((String)value1, (String)value2);
    }
    // Mixed types, such as a Double with a String, and types other than Double and String fail the
    // whole evaluation.
    throw new UnsupportedOperationException("Unsupported value type: " + value1);
  }

  @Override
  public String describe() {
    return "Reduce";
  }

}
