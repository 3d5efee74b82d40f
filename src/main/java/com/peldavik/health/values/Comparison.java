package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/**
 * Passes through the left samples whose numeric value compares true with the right sample under
 * the same key (a constant on the right claims every key). Keys missing on the right and values
 * that are not numbers are dropped, so an empty result means the condition does not hold.
 */
public class Comparison extends BinaryOperator {
  private final ComparisonOp op;

  public Comparison(AttributeSelection left, AttributeSelection right, ComparisonOp op) {
    super(left, right, null);
    this.op = op;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Map evaluate() {
    final Map leftData = left.evaluate();
    final Map rightData = right.evaluate();
    latestData.clear();
    for (Object o : leftData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      // A key present with a null value counts as missing too.
      MetricSample rightSample = rightData.containsKey(entry.getKey())
          ? (MetricSample) rightData.get(entry.getKey()) : null;
      if (rightSample == null) {
        continue;
      }
      Object leftValue = entry.getValue().getValue();
      Object rightValue = rightSample.getValue();
      // NaN compares false except under NOT_EQUAL, so a NaN value passes only "!=".
      if (leftValue instanceof Number && rightValue instanceof Number
          && op.holds(((Number) leftValue).doubleValue(), ((Number) rightValue).doubleValue())) {
        latestData.put(entry.getKey(), entry.getValue().copy());
      }
    }
    return latestData;
  }

  @Override
  public String describe() {
    return "Comparison[" + op + "]";
  }
}
