package com.peldavik.data.replication2;

/**
 * Completes with the first result that arrived.
 */
class FirstResultMapper implements ResultMapper {
    @Override
    public Object map(QuorumOperation results) {
        // Arrival order decides, so this need not be the primary's result.
        return results.first();
    }
}
