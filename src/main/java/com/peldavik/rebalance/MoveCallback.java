package com.peldavik.rebalance;

import com.peldavik.proto.RPC;
import com.google.common.base.Strings;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Handles the completion of a {@link ReplicaSetRepair}: fills in the outcome
 * of the {@link FileRebalancer} and passes it to the rebalancer's callback.
 */
class MoveCallback extends Callback {
    final FileRebalancer rebalancer;
    MoveCallback(FileRebalancer s) {
        rebalancer = s;
    }

    /**
     * Copies the repair result into the outcome. For gone files with no cleared size and no error,
     * the file size stands in so the throttle still makes progress.
     */
    public void onOutcome(RepairState result) {
        rebalancer.outcome.status = result.getResult();
        if (FileRebalancer.GONE_STATUSES.contains(result.getResult())
                && result.getClearedDiskSpace() == 0
                && Strings.isNullOrEmpty(result.getErrorMessage())) {
            // the file is gone without a reported size: count its size as cleared
            rebalancer.outcome.clearedDiskSpace = rebalancer.file.getFileSize();
        } else {
            rebalancer.outcome.clearedDiskSpace = result.getClearedDiskSpace();
        }

        rebalancer.outcome.errorMessage = result.getErrorMessage();
        rebalancer.outcome.recoverable = result.isIncomplete();
        rebalancer.outcome.unrecoverable = result.isOutdated();
        rebalancer.outcome.retriable = result.isSkipped();
        // isNeedsRetry maps to fromBacklog, which makes recordOutcome reserve the volume.
        rebalancer.outcome.fromBacklog = result.isNeedsRetry();

        rebalancer.callback.onSuccess(rebalancer.outcome);
    }

    public void onRepairError(RPC.RPCHeader.ErrorResponse e) {
        // A repair RPC error fails the whole task, not just this file.
        rebalancer.callback.onFailure(e);
    }
    @Override
    public void handle(Object v)
    {
        onOutcome((RepairState) v);
    }
    @Override
    public void onError(Object e)
    {
        onRepairError((RPC.RPCHeader.ErrorResponse) e);
    }
}
