/*
 * Finishes a ChecksumScrubTask after a Reed-Solomon object rebuild by setting the repair state on
 * the task's result and handing it to the task's parent, whether the rebuild worked or not.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.ScrubState;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class RepairCallback extends Callback
{
    final ChecksumScrubTask parent;
    final ScrubState fetchResult;

    RepairCallback(ChecksumScrubTask parent, ScrubState fetchResult)
    { this.parent = parent; this.fetchResult = fetchResult; }

    public void onRepaired(Void b)
    {
        // A successful rebuild clears the failed and incomplete flags set earlier and restores the
        // object size that was reset to -1, taking it from the ScrubState of the check.
        parent.result.repairState = ScrubOutcome.REPAIRED;
        parent.result.failed = false;
        parent.result.incomplete = false;
        parent.result.size = fetchResult.getObjectSize();
        parent.parent.onSuccess(parent.result);
    }

    public void onRepairFailed(RPC.RPCHeader.ErrorResponse b)
    {
        parent.result.repairState = ScrubOutcome.PERMANENT_ERROR;
        parent.parent.onSuccess(parent.result);
    }

    @Override
    public void handle(Object o)
    {
        onRepaired((Void) o);
    }

    @Override
    public void onError(Object o)
    {
        onRepairFailed((RPC.RPCHeader.ErrorResponse) o);
    }

}
