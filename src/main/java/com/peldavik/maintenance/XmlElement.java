package com.peldavik.maintenance;

/** The remote maintenance operations the {@link MaintenanceDispatcher} sends; names of their tracked operations. */
enum XmlElement {
    /**
     * The constant names are the names of the tracked operations, so renaming one renames its
     * operation.
     */
    CATCH_UP_SEGMENT,
    REBUILD_OBJECT,
    REBUILD_STRIPES,
    CHECK_CONSISTENCY,
    CONVERT_FILE,
    MERGE_UNDERLAY_VERSION
}
