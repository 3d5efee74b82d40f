/*
 * Handles the end of the rebuild of a segment's stale stripes, started by
 * SegmentScrubTask.startRecovery, and updates the shared SegmentScrubResult before passing it once
 * to the segment's parent.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.Iterator;

class StripeRepairCallback extends Callback
{
    final SegmentScrubTask segment;

    StripeRepairCallback(SegmentScrubTask segment) { this.segment = segment; }

    public void onStripesRepaired(Void b)
    {
        // After a successful rebuild only unhealthy states become REPAIRED; states that were
        // already healthy stay as they were.
        segment.result.failed = false;
        // Only stripes listed as stale are touched. For example, a stale stripe 2 with read state
        // PERMANENT_ERROR and write state OK ends with REPAIRED and OK.
        for (Iterator iter = segment.result.staleStripes.iterator(); iter.hasNext();) {
            int stripe = ((Integer)iter.next()).intValue();
            if (!ScrubOutcome.isHealthy(segment.result.stripeStates[stripe])) {
                segment.result.stripeStates[stripe] = ScrubOutcome.REPAIRED;
            }
            if (!ScrubOutcome.isHealthy(segment.result.replicaStates[stripe])) {
                segment.result.replicaStates[stripe] = ScrubOutcome.REPAIRED;
            }
            // Checked inside the loop, so the overall state can only change when the stale list
            // has at least one entry.
            if (!ScrubOutcome.isHealthy(segment.result.overallState)) {
                segment.result.overallState = ScrubOutcome.REPAIRED;
            }
        }
        segment.parent.onSuccess(segment.result);
    }

    public void onStripesError(RPC.RPCHeader.ErrorResponse b)
    {
        // The stale stripes keep their states; only the overall state records the failure.
        segment.result.overallState = ScrubOutcome.PERMANENT_ERROR;
        // Unlike the success path, failed keeps the value gathered from the stale stripes.
        segment.parent.onSuccess(segment.result);
    }

    @Override
    public void handle(Object o)
    {
        onStripesRepaired((Void) o);
    }

    @Override
    public void onError(Object o)
    {
        onStripesError((RPC.RPCHeader.ErrorResponse) o);
    }

}
