package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ObjectVersion;

import java.util.List;

/**
 * Completes an extending truncate once the primary's device has extended the file (it answers with
 * the new end of file object): the backups then take the primary's truncate state and the new end
 * of file object's version, and the caller gets the primary's updated write response.
 */
class ExtendTruncateCallback extends CompletionHandler<ChunkBuffer> {

    final PrimaryReplicaHandler owner;
    final ReplicationFileRef fileRef;
    final CompletionHandler handler;
    final long objectNumber;
    final long truncateVersion;
    final long truncateEpoch;
    final Task task;

    /**
     * oldEofObjVersion, oldTruncateVersion, lastObjectExists and commitOptions are accepted but
     * not stored.
     */
    ExtendTruncateCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileRef, CompletionHandler handler,
            long objectNumber, long truncateVersion, long oldEofObjVersion, long oldTruncateVersion, long truncateEpoch,
            boolean lastObjectExists, com.peldavik.data.replication4.EcCommitOptions commitOptions,
            com.peldavik.foundation.concurrent.Task task) {
        this.owner = owner;
        this.fileRef = fileRef;
        this.handler = handler;
        this.objectNumber = objectNumber;
        this.truncateVersion = truncateVersion;
        this.truncateEpoch = truncateEpoch;
        this.task = task;
    }

    @Override
    public void deliver(ChunkBuffer eofObject, ExecutionPolicy policy) {
        // Only the fact that the file was extended is used. The buffer is returned at once, and a
        // null object is allowed.
        if (eofObject != null) {
            eofObject.free();
        }
        List<DeviceTarget> backups = fileRef.getFile().getPeers();
        // With no backups, nothing needs resetting, and the caller gets the primary's write
        // response at once.
        if (backups == null || backups.isEmpty()) {
            handler.submit(owner.primaryState.buildWriteResponse(), policy);
            return;
        }
        // The backups fetch the new end of file object from the primary as a missing object.
        BackupResetState resetState = BackupResetState.newBuilder()
                .setTruncateEpoch(truncateEpoch)
                .addAllTruncateLog(owner.primaryState.getTruncateLog())
                .addMissingObjects(ObjectVersion.newBuilder().setObjectNumber(objectNumber)
                        .setObjectVersion(truncateVersion))
                .build();
        // quorumSize counts all replicas, so the primary is added and then subtracted as already
        // done. For example, with 2 backups and quorumSize(3) = 2, one backup must accept.
        owner.backupSender.sendForceBackupReset(fileRef.getFile(), backups,
                PrimaryReplicaHandler.quorumSize(backups.size() + 1) - 1, resetState,
                new TruncateRetryCallback(owner, handler, fileRef, objectNumber), task.withContext(policy));
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        handler.submitError(error, policy);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        // A failed quorum goes to the caller as its error state.
        handler.completeWith(errorState, policy);
    }
}
