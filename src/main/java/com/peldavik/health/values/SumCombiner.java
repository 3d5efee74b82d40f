/*
 * Adds two numbers, or joins two strings with the separator defined on Metric, so a and b give
 * a|b.
 */
package com.peldavik.health.values;

class SumCombiner implements Combiner {
  @Override
  public Double combineNumbers(Double left, Double right) {
    return left + right;
  }

  @Override
  public String combineStrings(String left, String right) {
    return left + Metric.SEPARATOR + right;
  }
}
