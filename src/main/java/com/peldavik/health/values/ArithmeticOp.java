package com.peldavik.health.values;

/**
 * The operation a MetricArithmetic applies to its left and right value.
 */
public enum ArithmeticOp {
  PLUS("+"),
  MINUS("-"),
  /** right - left, e.g. now - timestamp gives an age. */
  REVERSE_MINUS("-r"),
  DIVIDE("/");

  private final String symbol;

  ArithmeticOp(String symbol) {
    this.symbol = symbol;
  }

  public double apply(double left, double right) {
    switch (this) {
      case PLUS:
        return left + right;
      case MINUS:
        return left - right;
      case REVERSE_MINUS:
        return right - left;
      default:
        // DIVIDE by zero gives Infinity or NaN, not an exception, as double division does.
        return left / right;
    }
  }

  @Override
  public String toString() {
    return symbol;
  }
}
