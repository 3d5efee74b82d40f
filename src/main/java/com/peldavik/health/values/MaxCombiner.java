/*
 * Keeps the larger of two numbers, or the lexicographically later of two strings. On a tie it
 * returns the left argument.
 */
package com.peldavik.health.values;

class MaxCombiner implements Combiner {
  @Override
  public Double combineNumbers(Double left, Double right) {
    return (left < right) ? right : left;
  }
  @Override
  public String combineStrings(String left, String right) {
    return (left.compareTo(right) < 0) ? right : left;
  }
}
