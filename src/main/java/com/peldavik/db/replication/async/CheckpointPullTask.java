/*
 * Finishes a checkpoint pull once the task runs for the database's shard. It marks the
 * reinitialized database ACTIVE, sets its current LSN to the LSN the handle now holds, and logs
 * both. It then completes the caller's callback with an ok result carrying the fetched checkpoint
 * LSN. An ErrorResponseException from any of these steps, or an error delivered through onError,
 * reaches the same callback as a failure.
 */
package com.peldavik.db.replication.async;

import com.peldavik.proto.RPC;
import com.peldavik.replication.log.LogSequenceNumber;
import com.peldavik.database.NamedTask;
import com.peldavik.database2.DatabaseState;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.replication.state.FetchResult;

class CheckpointPullTask extends NamedTask {
    final CheckpointPullCallback parent;

    CheckpointPullTask(CheckpointPullCallback parent, String volumeName) {
        super(volumeName);
        this.parent = parent;
    }

    @Override
    public void run() {
        try {
            // The state is set before the LSN is read. The assertions check that the switch took
            // effect and that the reinitialized handle has a non-ZERO LSN.
            parent.checkpointHandle.setState(DatabaseState.ACTIVE);
            assert DatabaseState.ACTIVE == parent.checkpointHandle.getState() : parent.checkpointHandle;
            LogSequenceNumber lsn = parent.checkpointHandle.getLsn();
            assert lsn != LogSequenceNumber.ZERO;
            parent.checkpointHandle.setCurrentLsn(lsn);

            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "(d:%s) Checkpoint pulled from source for subscription %s at LSN %s (source: %s)",
                    parent.owner.device, parent.subscription
                            .getStreamId(), lsn, parent.checkpointHandle.getCurrentLsn());

            parent.callback.onSuccess(FetchResult.okResult(parent.lsn));
        } catch (ErrorResponseException e) {
            parent.callback.onFailure(e.getErrorResponse());
        }
    }

    public void onFailure(RPC.RPCHeader.ErrorResponse cause) {
        parent.callback.onFailure(cause);
    }

    @Override
    public void onError(Object cause) {
        onFailure((RPC.RPCHeader.ErrorResponse) cause);
    }
}
