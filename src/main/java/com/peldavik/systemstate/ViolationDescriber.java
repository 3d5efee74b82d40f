package com.peldavik.systemstate;

/**
 * Describes why the entity of an id violates a rule.
 */
interface ViolationDescriber {
    /** @return the description of the violation, or null if the entity of the id violates nothing. */
    String describeViolation(String id);
}
