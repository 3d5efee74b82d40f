/*
 * Final stage of a backup reset. On success it confirms the replica set version captured when the
 * reset began and passes the result on; on error it passes the error on. If the owner was shut
 * down meanwhile, both paths answer with replicaTerminatedError instead, and the version is not
 * confirmed.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader;

class ResetCallback2 extends ResponseSink {
    final ReplicationFileRef fileRef;
    final ResponseSink responseSink;
    /**
     * The replica set version given to resetToVersion; it is confirmed on the file only after
     * clearBackup succeeds.
     */
    final long version;
    final BackupHandler owner;

    ResetCallback2(BackupHandler owner, ReplicationFileRef fileRef,
            ResponseSink responseSink, long version) {
        super();
        this.owner = owner;
        this.fileRef = fileRef;
        this.responseSink = responseSink;
        this.version = version;
    }

    /**
     * For example, a reset started at version 7 calls confirmReplicaSetVersion(7) and then submits
     * the null result to the caller.
     */
    public void completeSuccess(Void v, ExecutionPolicy exec) {
        // The flag is checked before confirmation, so a replica that is shutting down never
        // records the new version.
        if (owner.stateInvalidated) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
            responseSink.submitError(ReplicaOperations.replicaTerminatedError, exec);
            return;
        }

        fileRef.getFile().confirmReplicaSetVersion(version);
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup reset success (f:%s uuid:%s)",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
        }
        responseSink.submit(v, exec);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy exec) {
        // the replicated file state may have been invalidated meanwhile
        if (owner.stateInvalidated) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget());
            responseSink.submitError(ReplicaOperations.replicaTerminatedError, exec);
            return;
        }
        if (Logging.isDebug()) {
            // Logged at error level, but only when debug logging is enabled, so failures are
            // silent in normal operation.
            Logging.logMessage(Logging.LEVEL_ERROR, this, "backup reset failed (f:%s uuid:%s): %s",
                    fileRef.getFile().getFileId(), fileRef.getFile().getDeviceTarget(),
                    TextFormat.shortDebugString(err));
        }
        responseSink.submitError(err, exec);
    }

    @Override
    public void deliver(Object value, ExecutionPolicy context) {
        // The value is cast to Void, so only null is expected here.
        completeSuccess((Void) value, context);
    }
}
