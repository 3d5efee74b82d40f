/*
 * Rebuilds the parent's latest result with each numeric value passed through the chosen
 * UnaryArithmeticType and stores it in the inherited latestData map, which the display code reads.
 * Each call evaluates the parent first.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;
import com.peldavik.monitoring.MetricSample;

import java.util.Map;

/**
 * Applies a unary operation to every numeric value of the parent; other values are dropped.
 */
public class UnaryArithmeticOperator extends ValueFilter {
  private final UnaryArithmeticType type;

  public UnaryArithmeticOperator(AttributeSelection parent, UnaryArithmeticType type) {
    super(parent);
    this.type = type;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Map evaluate() {
    final Map evaluated = parent.evaluate();
    // Cleared on every call, so keys the parent no longer returns, or whose value is no longer a
    // number, drop out instead of lingering.
    latestData.clear();
    for (Object o : evaluated.entrySet()) {
      Map.Entry<String, MetricSample> entry = (Map.Entry<String, MetricSample>) o;
      Object value = entry.getValue().getValue();
      if (value instanceof Number) {
        MetricSample result = entry.getValue().copy();
        // The value is widened to double first: with ABS, an Integer -3 becomes -3.0 and is stored
        // as 3.0.
        result.setValue(type.apply(((Number) value).doubleValue()));
        latestData.put(entry.getKey(), result);
      }
    }
    return latestData;
  }

  @Override
  public String describe() {
    return type.name();
  }
}
