package com.peldavik.f.volumeprogress;

/**
 * Placement events recorded in the TaskProgress statistics.
 **/
public enum PlacementEvent {
    /** The file had a correct placement. */
    OK,
    /**
     * The policy mismatch was found; the recorder counts it as corrected.
     */
    REPLICA_SET_POLICY_MISMATCH,
    /** A majority of a segment was inaccessible (e.g. hosts down). */
    MAJORITY_INACCESSIBLE,
    /** The file was marked as "lost". */
    LOST,
    /**
     * A replica mismatched the policy and its correction failed.
     */
    REPLICA_PLACING_FAILED,
    /**
     * The file was orphaned.
     */
    ORPHANED_FILE,

    /**
     * The file refers to a volume that no longer exists.
     */
    FILE_VOLUME_DELETED,

    /**
     * The file is unknown to the volume.
     */
    FILE_UNKNOWN_TO_VOLUME,

    /** The replica is unknown to the file. */
    REPLICA_UNKNOWN_TO_FILE,

    /**
     * The segment is unknown to the layout.
     */
    SEGMENT_UNKNOWN_TO_LAYOUT,

    /**
     * Unable to remove a replica from a volume.
     */
    REPLICA_CLEANUP_FAILED,

    /**
     * Unable to repair the ec file.
     */
    EC_REPAIR_FAILED,

    /** The file met expiration criteria. */
    RETENTION_EXPIRED,

    /** The file was marked as lost: stored size != logical size. */
    INCONSISTENT_FILESIZE,
}
