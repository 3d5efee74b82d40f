package com.peldavik.data.replication2;

/**
 * Completes with all results, keyed by replica (e.g. the replica states a primary reset gathers).
 */
class ThirdResultMapper implements ResultMapper {
    @Override
    public Object map(QuorumOperation results) {
        // Hands over the collector itself, so the handler reads each replica's result by key.
        return results;
    }
}
