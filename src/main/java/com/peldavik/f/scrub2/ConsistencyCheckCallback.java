/*
 * Receives the consistency check result for a segment scrubbed in catch-up-only mode, stores it in
 * the segment result and hands that result to the segment's parent; an error reply is recorded as
 * UNDECIDED instead of failing the scrub.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.REMOTEMAINTENANCE;
import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.REMOTEMAINTENANCE.CheckConsistencyResponse.Result;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class ConsistencyCheckCallback extends Callback
{
    final SegmentScrubTask segment;

    ConsistencyCheckCallback(SegmentScrubTask segment) {this.segment = segment;}

    public void onConsistencyResult(REMOTEMAINTENANCE.CheckConsistencyResponse.Result b)
    {
        segment.result.consistencyResult = b;
        segment.parent.onSuccess(segment.result);
    }

    public void onConsistencyError(RPC.RPCHeader.ErrorResponse b)
    {
        // The error details are dropped, so callers only see UNDECIDED.
        segment.result.consistencyResult = REMOTEMAINTENANCE.CheckConsistencyResponse.Result.UNDECIDED;
        segment.parent.onSuccess(segment.result);
    }

    @Override
    public void handle(Object o)
    {
        onConsistencyResult((REMOTEMAINTENANCE.CheckConsistencyResponse.Result) o);
    }

    @Override
    public void onError(Object o)
    {
        onConsistencyError((RPC.RPCHeader.ErrorResponse) o);
    }

}
