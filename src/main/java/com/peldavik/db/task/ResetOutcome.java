package com.peldavik.db.task;

/**
 * Possible outcomes when trying to figure out whether to reset replication from a known
 * LSN (establish epoch change) or to fetch missing state from another replica.
 */
enum ResetOutcome {
    // enough replicas share the local LSN: establish the new epoch
    MAJORITY_INCLUDING_LOCAL_AT_HIGHEST_LSN,
    // a quorum reports the database as deleted: delete the local one as well
    MAJORITY_DELETED,
    // a remote replica has a higher LSN: fetch the missing state from it
    REMOTE_HAS_AUTHORITATIVE_STATE,
    // no remote replica is ahead of the local one: try again later
    LOCAL_HAS_AUTHORITATIVE_STATE,
    // the newest replica set does not contain the local replica: give up
    LOCAL_REPLICA_DELETED,
}
