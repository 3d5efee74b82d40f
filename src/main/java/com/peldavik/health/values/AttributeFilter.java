/*
 * Reduces the parent's samples per tag, or into a single sample when no tag is given, keeping the
 * smaller value through one shared MinCombiner.
 */
package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;

public class AttributeFilter extends ReduceBy {
  private static final Combiner minCombiner = new MinCombiner();

  public AttributeFilter(AttributeSelection parent, String tagKey) {
    super(parent, tagKey, minCombiner);

  }
  public AttributeFilter(AttributeSelection parent) {
    super(parent, minCombiner);
  }

  @Override
  public String describe() {
    return "Min";
  }
}
