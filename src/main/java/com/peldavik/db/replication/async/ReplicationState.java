package com.peldavik.db.replication.async;

/**
 * The state of the async replicator when processing a log buffer.
 */
enum ReplicationState
{
    /**
     * Starting value before any entry was evaluated; drainBacklog does not run until the state
     * becomes OK.
     */
    INITIAL,
    /**
     * All logs could directly be applied.
     */
    OK,
    /**
     * All logs were obsolete and did not contain gaps of needed logs.
     */
    OBSOLETE,
    /**
     * At least one log or a gap in the logs prevented applying the logs.
     */
    STATE_MISSING;
}
