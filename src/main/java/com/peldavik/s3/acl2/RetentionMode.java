package com.peldavik.s3.acl2;

/** Object lock retention modes. */
public enum RetentionMode {
    /**
     * Names are matched case-sensitively against request values.
     */
    COMPLIANCE, GOVERNANCE
}
