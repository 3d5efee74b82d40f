package com.peldavik.health.values;

/**
 * How a CompositeCondition joins its two sides.
 */
public enum ConditionOperator {
  /** Left samples whose tag label also appears on the right. */
  AND,
  /** Left samples whose tag label does not appear on the right. */
  AND_NOT
}
