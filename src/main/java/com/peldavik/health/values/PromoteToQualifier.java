/*
 * Copies every left sample and appends one label, qualifierName=value. The value is the right
 * side's sample value under the same key, or <unknown> when the right side lacks that key. No left
 * sample is dropped. The parent's samples keep their labels, because the new label array is set on
 * a copy.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/** Takes a value from parent2side and adds it to sample values of parent1side as a label
 * with the qualifier name, if the key matches. TagKey is ignored.
 *
 */
public class PromoteToQualifier extends BinaryOperator {
  private final String qualifierName;

  public PromoteToQualifier(AttributeSelection parent1Side, AttributeSelection parent2Side,
                            String qualifierName) {
    // No tag key is passed, so tagKey stays null.
    super(parent1Side, parent2Side, null);

    this.qualifierName = qualifierName;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Map evaluate() {
    Map leftData = left.evaluate();
    Map rightData = right.evaluate();

    latestData.clear();
    for (Object o : leftData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      final MetricSample sample = entry.getValue().copy();
      String qualifierValue = "<unknown>";
      if (rightData.containsKey(entry.getKey())) {
        qualifierValue = ((MetricSample) rightData.get(entry.getKey())).getValue().toString();
      }
      // Example: labels [a=1], qualifier owner and right value x become [a=1, owner=x].
      final String[] labels = new String[sample.getLabels().length + 1];
      System.arraycopy(sample.getLabels(), 0, labels, 0, sample.getLabels().length);
      labels[labels.length - 1] = qualifierName + "=" + qualifierValue;
      sample.setLabels(labels);
      latestData.put(entry.getKey(), sample);
    }
    return latestData;
  }

  @Override
  public String describe() {
    return "PromoteToQualifer[" + qualifierName + "]";
  }
}
