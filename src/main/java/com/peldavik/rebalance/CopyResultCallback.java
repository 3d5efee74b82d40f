/*
 * Receives the CleanupResult of the ReplicaCleanup that ReplicaSetRepair runs for files outside
 * the orphan and policy-mismatch cases, copies it into the repair state and reports it.
 */
package com.peldavik.rebalance;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.f.cleanup.CleanupResult;
import com.peldavik.proto.RPC;

class CopyResultCallback extends Callback {
    final ReplicaSetRepair parent;

    CopyResultCallback(ReplicaSetRepair parent) {
        this.parent = parent;
    }

    public void handleCopyResult(CleanupResult result) {
        parent.state.result = result.getStatus();
        parent.state.clearedDiskSpace = result.getClearedDiskSpace();
        parent.state.errorMessage = result.getErrorMessage();
        // An unknown volume is surfaced as needsRetry, separately from the copied status.
        parent.state.needsRetry = result.isVolumeUnknown();
        parent.resultListener.onSuccess(parent.state);
    }

    @Override
    public void handle(Object data) {
        handleCopyResult((CleanupResult) data);
    }

    public void handleError(RPC.RPCHeader.ErrorResponse error) {
        parent.resultListener.onFailure(error);
    }

    @Override
    public void onError(Object error) {
        handleError((RPC.RPCHeader.ErrorResponse) error);
    }
}
