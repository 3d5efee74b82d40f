/*
 * Gates a follow-up replica action on the result of a placement reset:
 * ReplicaSetCorrector.placeReplicas creates it with an AddReplicaAction or RemoveReplicaAction,
 * which runs only if at least one device succeeded; otherwise the errors are classified into the
 * corrector's FileMoveResult and the run ends.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.scrub.OperationResult;
import com.peldavik.f.volumeprogress.PlacementEvent;
import com.peldavik.proto.RPC;
import com.peldavik.rpc.ErrorResponses;

import java.io.IOException;
import java.util.Arrays;

class PlacementFailureCallback extends Callback {
    final ReplicaSetCorrector parent;
    final Runnable action;

    PlacementFailureCallback(ReplicaSetCorrector parent, Runnable action) {
        this.parent = parent;
        this.action = action;
    }

    public void handlePlacementResult(OperationResult result) {
        if (result.getSuccessCount() > 0) {
            action.run();
        } else {
            boolean timeoutOccured = false;
            boolean outdatedOccured = false;
            // Both flags are gathered over all errors before deciding, so inaccessibility anywhere
            // wins over an outdated set: errors {outdated, inaccessible} yield retriable, not
            // unrecoverable. Inaccessibility is detected by identity with the two shared sentinel
            // exceptions.
            for (IOException error : result.getErrors()) {
                boolean isReplicaSetOutdated = ErrorResponses
                        .fromIOException(error).getErrorType() == RPC.ErrorType.REPLICA_SET_OUTDATED;
                timeoutOccured |= ((error == com.peldavik.f.scrub.ReplicaSetOperations.inaccessibleError)
                        || (error == com.peldavik.f.scrub.ReplicaResultCollector.inaccessibleError));
                outdatedOccured |= isReplicaSetOutdated;
            }
            if (timeoutOccured) {
                parent.result.retriable = true;
            } else if (outdatedOccured) {
                parent.result.unrecoverable = true;
            } else {
                parent.result.status = PlacementEvent.REPLICA_PLACING_FAILED;
                // All errors are joined into one message when none was inaccessible or outdated.
                parent.result.errorMessage = Arrays.toString(result.getErrors().toArray());
            }
            parent.listener.onSuccess(parent.result);
        }
    }

    @Override
    public void handle(Object result) {
        handlePlacementResult((OperationResult) result);
    }

    public void failUnreachable(Void unused) {
        throw new UnsupportedOperationException("This block should be unreachable.");
    }

    @Override
    public void onError(Object error) {
        failUnreachable((Void) error);
    }
}
