package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Joins two conditions on the label with the tag key (e.g. "device-id"): keeps the left samples
 * whose label is (AND) or is not (AND_NOT) among the labels of the right samples. With the empty
 * tag key all samples share one label, so AND keeps the left side whenever the right one holds.
 * Left samples without the label are dropped.
 */
public class CompositeCondition extends BinaryOperator {
  private final ConditionOperator operator;

  public CompositeCondition(AttributeSelection left, AttributeSelection right, String tagKey,
                            ConditionOperator operator) {
    super(left, right, tagKey);
    this.operator = operator;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Map evaluate() {
    final Map leftData = left.evaluate();
    final Map rightData = right.evaluate();
    final Set<String> rightLabels = new HashSet<>();
    for (Object o : rightData.values()) {
      // Right samples without the label are ignored. Only the labels on the right matter, not
      // their values.
      String label = ((MetricSample) o).findLabelWithPrefix(tagKey);
      if (label != null) {
        rightLabels.add(label);
      }
    }
    latestData.clear();
    for (Object o : leftData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      String label = entry.getValue().findLabelWithPrefix(tagKey);
      // Dropped under both operators, AND_NOT included.
      if (label == null) {
        continue;
      }
      boolean onBothSides = rightLabels.contains(label);
      // Any operator other than AND acts as AND_NOT. E.g. with right labels {x, y}, AND keeps the
      // left samples labelled x or y, and AND_NOT keeps the rest.
      if (onBothSides == (operator == ConditionOperator.AND)) {
        latestData.put(entry.getKey(), entry.getValue().copy());
      }
    }
    return latestData;
  }

  @Override
  public String describe() {
    return operator.name() + "[" + tagKey + "]";
  }
}
