/*
 * First step of the orphaned-file path: it receives the answer to forgetOrphanedFile and either
 * re-runs the repair with a corrected file condition or deletes the file's data, with the fallback
 * (a CleanupCallback in ReplicaSetRepair) receiving the deletion outcome.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.mrc.placement.ConditionResult;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.RPC;

class PlacementCallback extends Callback {
    final ReplicaSetRepair parent;
    final Callback fallback;

    PlacementCallback(ReplicaSetRepair parent, Callback fallback) {
        this.parent = parent;
        this.fallback = fallback;
    }

    public void handlePlacement(ConditionResult result) {
        if (result.hasCorrection()) {
            parent.fileInfo.setCondition(result.getCorrection());
            // correction results in changed file storage
            // descriptor, re-run operation on new file storage descriptor
            parent.processState();
        } else {
            // The response is cast to a FileStorageDescriptor, so a result without a correction
            // must carry one.
            parent.replicaPlacer.deleteFileWithLimit(
                    (FILEDATAMODEL.FileStorageDescriptor) result.getResponse(),
                    parent.operationContext, true, parent.clientId, fallback);
        }
    }

    @Override
    public void handle(Object result) {
        handlePlacement((ConditionResult) result);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        parent.resultListener.onFailure(error);
    }

    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
