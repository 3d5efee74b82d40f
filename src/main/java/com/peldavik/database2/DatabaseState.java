package com.peldavik.database2;

/**
 * The states of one database: created as INSTANTIATED, INITIALIZING while its checkpoint and log
 * are loaded, then ACTIVE (or NOT_EXISTING when the log holds no creation or a deletion). A fault
 * leaves it in BAD_STATE until a reset (RESETTING); a deleted database is PURGING while its files
 * are removed, then DELETED; CLOSED once shut down.
 */
public enum DatabaseState {
    /**
     * BAD_STATE leads back through RESETTING, so the constant order is not a strict progression.
     */
    INSTANTIATED, INITIALIZING, ACTIVE, NOT_EXISTING, RESETTING, BAD_STATE, PURGING, DELETED, CLOSED
}
