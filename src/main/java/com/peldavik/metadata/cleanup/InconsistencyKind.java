package com.peldavik.metadata.cleanup;

/**
 * Inconsistency types as seen by the checker
 */

enum InconsistencyKind {
    /**
     * These inconsistencies are caused by concurrent deletion.
     */
    CONCURRENTLY_DELETED(),

    /**
     * Something is referenced but not present.
     */
    MISSING_LINK(),

    /**
     * A file or directory has some, but not all of the necessary metadata.
     */
    INCOMPLETE(),


    /**
     * Unlinked entries that also lack their metadata are told apart from plain UNLINKED.
     */
    UNLINKED_WITHOUT_METADATA(),

    /**
     * Something is present but not referenced.
     */
    UNLINKED(),

    /**
     * Something is present without parents referencing it and not on the root level.
     */
    ORPHANED(),

    /**
     * Something should be present but is not
     */
    UNDERLAY(),

    /**
     * Discarded non-determined file.
     */
    DISCARDED(),

    /**
     * Discarded file which has not been checked. Found in .lost+found but GAP
     * was not present.
     */
    DISCARDED_UNCHECKED(),

    /**
     * When the gap was readable, this means that file identified by the gap has a single link.
     */
    SINGLE_LINK(),

    /**
     * When a gap has a single link afterwards. This happens only if a delete.
     * Deletes should never end in an unreadable condition.
     */
    SINGLE_LINK_REPAIRED(),

    /**
     * Multiple links, gap not yet discarded.
     */
    MULTI_LINK(),

    /**
     * Tombstone for copy files which is not used anymore.
     */
    COPY_FILES_TOMBSTONE_REMAINS(),

    /**
     * File layout is not correct and will be corrected.
     */
    FILE_LAYOUT_CORRECTED(),

}
