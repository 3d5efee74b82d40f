/*
 * Holds the per-segment scrub results: one read and one write state per stripe, indexed by stripe
 * id, plus the stale stripe ids, the overall state and the truncate epoch and size derived by the
 * segment task. Every state starts as OK.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

class SegmentScrubResult
{
    private final long segmentOffset;
    final ScrubOutcome[] stripeStates;
    final ScrubOutcome[] replicaStates;
    final Collection staleStripes;
    ScrubOutcome overallState;
    boolean violated, failed;
    long                             truncateEpoch, truncateSize;
    REMOTEMAINTENANCE.CheckConsistencyResponse.Result consistencyResult;

    SegmentScrubResult(long segmentOffset, int count)
    {
        this.segmentOffset = segmentOffset;
        // With a count of 0, as in catch-up-only mode, both state arrays are empty.
        this.staleStripes = new ArrayList();
        this.stripeStates = new ScrubOutcome[count];
        this.replicaStates = new ScrubOutcome[count];
        Arrays.fill(this.stripeStates, ScrubOutcome.OK);
        Arrays.fill(this.replicaStates, ScrubOutcome.OK);
        this.overallState = ScrubOutcome.OK;
    }

    long getSegmentOffset() { return segmentOffset; }

    boolean isViolated() { return violated; }

    boolean isFailed() { return failed; }

    ScrubOutcome getAggregateState() { return ScrubOutcome.aggregate(stripeStates); }

    REMOTEMAINTENANCE.CheckConsistencyResponse.Result getConsistencyResult() { return consistencyResult; }

    ScrubOutcome getReplicaAggregateState() { return ScrubOutcome.aggregate(replicaStates); }

    /**
     * Returns the index of the first stripe whose write state is PERMANENT_ERROR, or -1 if none is
     * found; callers must only ask when the replica aggregate is PERMANENT_ERROR.
     */
    int findFirstPermanentError()
    {
        assert ScrubOutcome.aggregate(replicaStates) == ScrubOutcome.PERMANENT_ERROR;

        for (int i = 0; i < replicaStates.length; i++) {
            if (replicaStates[i] == ScrubOutcome.PERMANENT_ERROR) return i;
        }
        return -1;
    }

    ScrubOutcome getOverallState() { return overallState; }

    Collection getStaleStripes() { return staleStripes; }

    long getTruncateSize() { return truncateSize; }

    long getTruncateEpoch() { return truncateEpoch; }
}
