package com.peldavik.metadata.layout;

/**
 * How a file's layout differs from the one its placement policy asks for.
 */
public enum LayoutMismatchType {
    /**
     * OK: the layout matches what the placement policy asks for.
     */
    OK,
    MISMATCHING_LAYOUT,
    MISMATCHING_REPLICATION_FACTOR
}
