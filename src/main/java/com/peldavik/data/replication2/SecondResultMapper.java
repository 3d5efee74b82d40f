package com.peldavik.data.replication2;

/**
 * Completes with the result of the primary replica.
 */
class SecondResultMapper implements ResultMapper {
    @Override
    public Object map(QuorumOperation results) {
        // Picks the primary replica's entry, whatever the arrival order.
        return results.get(results.operation.primaryReplica);
    }
}
