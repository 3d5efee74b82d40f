package com.peldavik.f.scrub2;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.OperationResult;
import com.peldavik.f.scrub.ScrubState;

/**
 * Receives the outcome of copying a valid object over the replicas with checksum violations.
 */
class ObjectRepairCallback extends Callback
{
    final ChecksumScrubTask parent;
    final ScrubState fetchResult;

    ObjectRepairCallback(ChecksumScrubTask parent, ScrubState fetchResult)
    { this.parent = parent; this.fetchResult = fetchResult; }

    /**
     * All replicas repaired: the object is consistent again. Otherwise the violation stays, and
     * it is permanent when no replica could be repaired.
     */
    public void onRepairResult(OperationResult b)
    {
        // No failures means every replica was repaired, so the object counts as complete again.
        if (b.getFailureCount() == 0) {
            parent.result.repairState = ScrubOutcome.REPAIRED;
            parent.result.incomplete = false;
        } else {
            // The repair state is left as it was unless no replica at all succeeded.
            parent.result.violated = true;
            if (b.getSuccessCount() == 0) {
                parent.result.repairState = ScrubOutcome.PERMANENT_ERROR;
            }
        }
        // Passed up as a success either way; a failed repair shows only in the result.
        parent.parent.onSuccess(parent.result);
    }

    public void onUnreachable(Void b) { throw new UnsupportedOperationException("This block should be unreachable."); }

    @Override
    public void handle(Object o)
    {
        onRepairResult((OperationResult) o);
    }

    @Override
    public void onError(Object o)
    {
        // No error is expected: a non-null error fails the cast, a null one throws
        // UnsupportedOperationException.
        onUnreachable((Void) o);
    }

}
