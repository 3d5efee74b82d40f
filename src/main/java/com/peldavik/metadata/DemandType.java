/*
 * Fixed set of demand kinds, with NONE as an explicit no-demand value.
 */
package com.peldavik.metadata;

public enum DemandType {
    NONE,
    LOGICAL,
    LOGICAL_ALLOCATED,
    PHYSICAL,
    FAILURE_DOMAIN_TARGET_DEMAND,
    CATCH_UP_DEMAND,
    DELETE_AFTER_RETENTION,
    FILES_WITH_ERRORS
}
