/*
 * Reduces the parent's samples per tag, or into one sample when no tag is given, keeping the
 * larger value through one shared MaxCombiner.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;

/** Reduces by keeping the maximum value per tag.
 */
public class DaysRemaining extends ReduceBy {
  private static final Combiner maxCombiner = new MaxCombiner();

  public DaysRemaining(AttributeSelection parent, String tagKey) {
    super(parent, tagKey, maxCombiner);
  }
  public DaysRemaining(AttributeSelection parent) {
    super(parent, maxCombiner);
  }

  @Override
  public String describe() {
    return "Max";
  }
}
