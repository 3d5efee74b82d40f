package com.peldavik.common.placement;

/**
 * Status of the placement of a file.
 */
public enum CorrectionStatus {
    /**
     * Everything's good.
     */
    OK,
    /**
     * There is a correction for this placement.
     */
    CORRECTABLE,
    /**
     * The placement violates the policies.
     */
    PLACEMENT_VIOLATED,
    /**
     * The replication factor cannot be matched.
     */
    UNMATCHED_REPLICATION_FACTOR,
    /**
     * The quorum requirement is violated.
     */
    QUORUM_VIOLATED

}
