/*
 * Receives the reply to the request that removes a segment's catch-up-required marker and, on
 * success and error alike, hands the segment's result to the segment's parent, so a failed removal
 * never fails the scrub.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class CatchUpMarkerCallback extends Callback
{
    final SegmentScrubTask segment;

    CatchUpMarkerCallback(SegmentScrubTask segment)
    { this.segment = segment; }

    public void onMarkerCleared(Void b)
    {
        segment.parent.onSuccess(segment.result);
    }

    /**
     * Only logs at debug level; the scrub result is passed on unchanged.
     */
    public void onMarkerError(RPC.RPCHeader.ErrorResponse b)
    {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "Removing the catch up required marker failed, because %s / %s",
                           b.getErrorType(), b.getErrorMessage());
        segment.parent.onSuccess(segment.result);
    }

    @Override
    public void handle(Object o)
    {
        onMarkerCleared((Void) o);
    }

    @Override
    public void onError(Object o)
    {
        onMarkerError((RPC.RPCHeader.ErrorResponse) o);
    }

}
