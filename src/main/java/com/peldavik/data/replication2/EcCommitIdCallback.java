/*
 * Continues a range truncate once the truncate log has been loaded. It resends the commit as a
 * multi-object commit that carries the log operations, and ReplayEcCallback receives the outcome.
 * All request data is read from the parent EcCommitIdHandler. On failure it clears the owner's
 * replayInProgress flag and answers the parent's sink with replicaTerminatedError after shutdown,
 * or with the received error otherwise.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader;

import java.util.List;

class EcCommitIdCallback extends ResponseSink {
    final EcCommitIdHandler parent;

    EcCommitIdCallback(EcCommitIdHandler parent) {
        super();
        this.parent = parent;
    }

    public void replay(List truncateLogOps, ExecutionPolicy context) {
        // The object number, version, commit id and flags come from the parent handler, so this
        // callback holds no copy of its own.
        parent.handler.logReplayer.sendMultiObjectCommit(parent.fileRef.getFile(), parent.objectNumber,
                parent.objectVersion, parent.commitId, parent.flags, truncateLogOps,
                new ReplayEcCallback(this), context);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy exec) {
        // Cleared before either branch runs, so the backup accepts writes and truncates again
        // whether or not it was shut down.
        parent.handler.replayInProgress = false;
        ExecutionContext.logTraced(
                "Backup:bUpdateEcObjectCommitId:failed");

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
        parent.responseSink.submitError(err, exec);
    }

    @Override
    public void deliver(Object value, ExecutionPolicy context) {
        // The delivered value is cast to a raw List of truncate log operations, and replay is
        // called with it.
        replay((List) value, context);
    }
}
