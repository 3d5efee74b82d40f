/*
 * Keeps the smaller of two numbers, or the lexicographically earlier of two strings. On a tie it
 * returns the right argument.
 */
package com.peldavik.health.values;

class MinCombiner implements Combiner {
  @Override
  public Double combineNumbers(Double left, Double right) {
    return (left < right) ? left : right;
  }
  @Override
  public String combineStrings(String left, String right) {
    return (left.compareTo(right) < 0) ? left : right;
  }
}
