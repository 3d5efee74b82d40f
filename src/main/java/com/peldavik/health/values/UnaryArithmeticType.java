package com.peldavik.health.values;

/**
 * The operation a UnaryArithmeticOperator applies to each value.
 */
public enum UnaryArithmeticType {
  ABS;

  public double apply(double value) {
    // Example: -2.5 becomes 2.5, -0.0 becomes 0.0, and NaN stays NaN.
    return Math.abs(value);
  }
}
