/*
 * Used after a backup write's truncate log has been loaded. It resends the write held by its
 * ReplicaWriteCallback parent through sendWriteWithList, now including the log operations, and
 * routes the outcome to ReplayTruncateCallback. On failure it clears replayInProgress and then
 * reports replicaTerminatedError if the owner was shut down. Otherwise it stops the write latency
 * timer and returns the received error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.List;

class TruncateLogReplayCallback extends ResponseSink {
    final ReplicaWriteCallback parent;

    TruncateLogReplayCallback(ReplicaWriteCallback parent) {
        super();
        this.parent = parent;
    }

    public void replay(List truncateLogOps, ExecutionPolicy ctx) {
        // write again, passing the loaded truncate log along
        parent.handler.logReplayer.sendWriteWithList(parent.fileRef.getFile(), parent.object,
                parent.commitId, parent.isCreate, parent.isAppend, parent.isInline, parent.isDelete,
                truncateLogOps, parent.lastVersion, parent.data, parent.commitOptions,
                parent.resetIndex, new ReplayTruncateCallback(this), ctx);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy exec) {
        // Cleared first, so later writes pass their checkState whichever branch follows.
        parent.handler.replayInProgress = false;

        // the replicated file state may have been invalidated meanwhile
        if (parent.handler.stateInvalidated) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Backup:Async replay truncate log aborted, replicated file state is invalid (f:%s d:%s)",
                    parent.fileRef.getFile().getFileId(), parent.fileRef.getFile().getDeviceTarget());
            parent.responseSink.submitError(ReplicaOperations.replicaTerminatedError, exec);
            return;
        }
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Unable to load truncate log from any replica, pending operations are aborted (f:%s)",
                parent.fileRef.getFile().getFileId());
        // The timer is stopped only on this path; when the owner was shut down the write ends
        // without stopping it.
        parent.timer.stop();
        parent.responseSink.submitError(err, exec);
    }

    @Override
    public void deliver(Object value, ExecutionPolicy context) {
        // The delivered value is taken as the loaded truncate log list and replayed directly.
        replay((List) value, context);
    }
}
