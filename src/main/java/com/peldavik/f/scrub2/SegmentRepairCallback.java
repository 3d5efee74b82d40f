/*
 * Handles the reply to a segment catch-up request. Success marks the segment REPAIRED, which makes
 * scheduleRepair report every stripe for marker removal, and an error passes the segment result to
 * the parent unchanged.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class SegmentRepairCallback extends Callback
{
    final SegmentScrubTask segment;

    SegmentRepairCallback(SegmentScrubTask segment) { this.segment = segment; }

    public void onRepairSuccess(Void b)
    {
        segment.result.overallState = ScrubOutcome.REPAIRED;
        segment.scheduleRepair();
    }

    public void onRepairError(RPC.RPCHeader.ErrorResponse b)
    {
        // The catch-up is only requested while the overall state is unhealthy.
        assert !ScrubOutcome.isHealthy(segment.result.overallState);
        segment.parent.onSuccess(segment.result);
    }

    @Override
    public void handle(Object o)
    {
        onRepairSuccess((Void) o);
    }

    @Override
    public void onError(Object o)
    {
        onRepairError((RPC.RPCHeader.ErrorResponse) o);
    }

}
