package com.peldavik.db.log;

/**
 * Outcome of applying a replicated log entry (or batch) to a local database replica.
 */
public enum ApplyResult {
    /** The entry has been applied. */
    OK,
    /** The replica already holds the entry's changes; the entry is dropped. */
    OBSOLETE,
    /** Entries before this one are missing; the replica must fetch state first. */
    STATE_MISSING,
    /** The entry conflicts with what the replica holds (e.g. another epoch's history). */
    CONFLICTING,
}
