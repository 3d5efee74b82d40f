package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/**
 * Combines the left and the right sample under the same key (a constant or the global now on the
 * right claims every key) into a sample with the left's labels and timestamp and the computed
 * value. Keys missing on the right and values that are not numbers are dropped.
 */
public class MetricArithmetic extends BinaryOperator {
  private final ArithmeticOp op;

  public MetricArithmetic(AttributeSelection left, AttributeSelection right, ArithmeticOp op) {
    super(left, right, null);
    this.op = op;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Map evaluate() {
    // Both sides are evaluated before latestData is cleared, so if either one throws, the last
    // result is still shown.
    final Map leftData = left.evaluate();
    final Map rightData = right.evaluate();
    latestData.clear();
    for (Object o : leftData.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      // A left key that is missing on the right produces no result entry.
      MetricSample rightSample = rightData.containsKey(entry.getKey())
          ? (MetricSample) rightData.get(entry.getKey()) : null;
      if (rightSample == null) {
        continue;
      }
      Object leftValue = entry.getValue().getValue();
      Object rightValue = rightSample.getValue();
      if (leftValue instanceof Number && rightValue instanceof Number) {
        // The copy keeps the left's labels and timestamp and leaves the left's own sample
        // unchanged.
        MetricSample result = entry.getValue().copy();
        // Any Number type is widened to double before op is applied.
        result.setValue(op.apply(((Number) leftValue).doubleValue(),
            ((Number) rightValue).doubleValue()));
        latestData.put(entry.getKey(), result);
      }
    }
    return latestData;
  }

  @Override
  public String describe() {
    return "Arithmetic[" + op + "]";
  }
}
