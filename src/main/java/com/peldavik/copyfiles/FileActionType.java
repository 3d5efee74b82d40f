package com.peldavik.copyfiles;

/** Kind of action the copy takes for one file (see {@link FileAction}). */
public enum FileActionType {
    /** The target is up to date. */
    NONE,
    /** The file is rewritten with the target's layout. */
    RECODE,
    /** The file data is copied. */
    COPY,
    /** The file data is pulled from an external (cloud) location. */
    CLOUD_TO_PELDAVIK_COPY,
    /** Only the replication factor of the target is changed. */
    UPDATE_REPLICATION_FACTOR
}
