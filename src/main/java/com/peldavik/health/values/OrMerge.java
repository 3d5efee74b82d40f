package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/** This does not compare numerical values - but is like an 'OR' operation
 * of two input series.
 *
 * Keeps all samples of the left side and adds samples of the right side whose
 * tag label does not already appear in a key of the result.
 */
public class OrMerge extends BinaryOperator {

  public OrMerge(AttributeSelection left, AttributeSelection right, String tagKey) {
    super(left, right, tagKey);
    assert tagKey != null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map evaluate() {
    latestData.clear();
    final Map leftData = left.evaluate();
    final Map rightData = right.evaluate();

    // Every left sample is copied in before any right sample is considered. On a key collision,
    // the left side wins.
    for (Object o : leftData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      latestData.put(entry.getKey(), entry.getValue().copy());
    }

    for (Object o : rightData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;

      final MetricSample sample = entry.getValue();
      // is it already there ?
      final String matchingValue = sample.findLabelWithPrefix(tagKey);
      boolean exists = false;
      for (String key : latestData.keySet()) {
        // This is a substring test against whole result keys, not a test for label equality. Right
        // samples added earlier in this loop also count as existing.
        if (matchingValue != null && key.contains(matchingValue)) {
          exists = true;
          break;
        }
      }
      if (!exists) {
        latestData.put(entry.getKey(), entry.getValue().copy());
      }
    }

    return latestData;
  }

  @Override
  public String describe() {
    return "OR";
  }
}
