package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;

/**
 * Sums the values per tag; string values are joined with {@link #SEPARATOR}.
 */
public class Metric extends ReduceBy {
  /**
   * SumCombiner uses this to join string values.
   */
  static final String SEPARATOR = "|";    
  /**
   * Shared between instances. SumCombiner holds no state.
   */
  private static final Combiner sumCombiner = new SumCombiner();

  public Metric(AttributeSelection parent, String tagKey) {
    super(parent, tagKey, sumCombiner);
  }
  
  public Metric(AttributeSelection parent) {
    super(parent, sumCombiner);
  }

  @Override
  public String describe() {
    return "SumBy";
  }
}
