package com.peldavik.health.values;

/** used for aggregation functions */
public interface Combiner {
  /** used if we have two Doubles */
  public Double combineNumbers(Double key1, Double key2);
  /** used if we have two Strings */
  public String combineStrings(String key1, String key2);
}
