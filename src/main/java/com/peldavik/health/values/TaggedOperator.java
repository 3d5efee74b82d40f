package com.peldavik.health.values;

import com.peldavik.monitoring.AttributeSelection;

/** An operator parameterized by a tag key. */
public abstract class TaggedOperator extends ValueFilter {
  /**
   * The empty string means all samples are reduced into one group.
   */
  protected final String tagKey;

  public TaggedOperator(AttributeSelection parent, String tagKey) {
    super(parent);

    this.tagKey = tagKey;
  }
}
