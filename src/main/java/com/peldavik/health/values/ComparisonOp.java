/*
 * Relational operators on doubles with their printed symbols, as used by Comparison.
 */
package com.peldavik.health.values;

/**
 * How a Comparison relates its left value to its right value.
 */
public enum ComparisonOp {
  SMALLER("<"),
  SMALLER_OR_EQUAL("<="),
  EQUAL("=="),
  NOT_EQUAL("!="),
  GREATER_OR_EQUAL(">="),
  GREATER(">");

  private final String symbol;

  ComparisonOp(String symbol) {
    this.symbol = symbol;
  }

  /**
   * With NaN on either side every operator returns false except NOT_EQUAL, which returns true.
   */
  public boolean holds(double left, double right) {
    switch (this) {
      case SMALLER:
        return left < right;
      case SMALLER_OR_EQUAL:
        return left <= right;
      case EQUAL:
        // Exact double equality: 0.1 + 0.2 == 0.3 is false.
        return left == right;
      case NOT_EQUAL:
        return left != right;
      case GREATER_OR_EQUAL:
        return left >= right;
      default:
        return left > right;
    }
  }

  @Override
  public String toString() {
    return symbol;
  }
}
