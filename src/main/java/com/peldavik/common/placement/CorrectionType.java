package com.peldavik.common.placement;

/**
 * What to do in order to bring a replicated file closer to satisfying policies.
 * The moves are handled in the appropriate order:
 * 1-UNRECOVERABLE_DELETE, 2-METADATA_DELETE, 3-ADD, 4-DELETE
 */
public enum CorrectionType {
    /**
     * Removes a replica that cannot be recovered. Sent as a metadata delete.
     */
    UNRECOVERABLE_DELETE,
    /**
     * Removes a replica from metadata.
     */
    METADATA_DELETE,
    /**
     * Adds a replica. The target device is indicated in the accompanying move.
     */
    ADD,
    /**
     * Removes replica. The target device is indicated in the accompanying move.
     */
    DELETE

}
