/*
 * Turns the outcome of resetting a stripe's replica set, started by ReplicaScrubTask.reset, into
 * the stripe's write state, then passes the stripe result to the owning task's parent exactly
 * once. Per-replica failures arrive inside the OperationResult through handle; onError leads to
 * onUnreachable, which throws.
 */
package com.peldavik.f.scrub2;

import com.peldavik.proto.RPC;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.OperationResult;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;

class ReplicaSetOutdatedCallback extends Callback
{
    final ReplicaScrubTask owner;

    ReplicaSetOutdatedCallback(ReplicaScrubTask owner)
    { this.owner = owner; }

    public void onReplicaSetResponse(OperationResult b)
    {
        // Every replica was reset, so the stripe counts as repaired and its markers may be
        // cleared.
        if (b.getFailureCount() == 0) {
            owner.result.writeState = ScrubOutcome.REPAIRED;
        } else if (b.getSuccessCount() <= 0) {
            // No replica succeeded, so the collected errors decide between OK and a permanent
            // error.
            boolean allReplicasOutdated = false;
            // One error of type REPLICA_SET_OUTDATED is enough to set the flag; the loop stops at
            // the first match.
            for (IOException ioe : b.getErrors()) {
                RPC.RPCHeader.ErrorResponse e = ErrorResponses.fromIOException(ioe);
                if (e.getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED) {
                    allReplicasOutdated = true;
                    break;
                }
            }

            if (allReplicasOutdated) {
                owner.result.writeState = ScrubOutcome.OK;
            } else {
                // The size becomes unknown (-1), as for a failed object.
                owner.result.writeState = ScrubOutcome.PERMANENT_ERROR;
                owner.result.size = -1;
            }
        } else {
            // Partial success, e.g. two of three replicas reset and one failed: the write state
            // stays OK, but the violation goes up to the segment.
            owner.result.writeState = ScrubOutcome.OK;
            owner.result.violated = true;
        }
        owner.parent.onSuccess(owner.result);
    }

    public void onUnreachable(Void b) { throw new UnsupportedOperationException("This block should be unreachable."); }

    @Override
    public void handle(Object o)
    {
        onReplicaSetResponse((OperationResult) o);
    }

    @Override
    public void onError(Object o)
    {
        onUnreachable((Void) o);
    }

}
