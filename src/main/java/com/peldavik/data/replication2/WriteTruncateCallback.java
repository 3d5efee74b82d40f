/*
 * Holds everything the backup send needs, from the moment the primary's local write is issued
 * until it completes. On success it builds a WriteAndTruncateCallback around itself. With no
 * backups, the local response is the final result at once. Otherwise the write and truncate go to
 * the backups, with the primary's truncate log and epoch as they stand at that moment. A local
 * failure goes straight to the delegate, and the backups are never contacted.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.GlobalTypes.OSDWriteResponse;
import com.peldavik.proto.RPC;

import java.util.List;

/**
 * Result of the primary's local write with a piggy-backed truncate: once it is on disk, the same
 * write and truncate go to the backups, which need a quorum less the primary; their outcome is
 * handled by {@link WriteAndTruncateCallback}.
 */
class WriteTruncateCallback extends ResponseSink {
    final PrimaryReplicaHandler primary;
    final List<DeviceTarget> backups;
    final CompletionHandler delegate;
    final ReplicationFileRef fileHandle;
    final long oldObjectVersion;
    final long truncateSize;
    final long truncateEpoch;
    final ObjectWrite write;
    final ReusableBuffer data;
    final EcCommitOptions ecCommitOptions;
    final long objectNumber;
    final Task task;

    WriteTruncateCallback(PrimaryReplicaHandler primary, List<DeviceTarget> backups, CompletionHandler delegate,
            ReplicationFileRef fileHandle, long oldObjectVersion, long truncateSize, long truncateEpoch,
            ObjectWrite write, ReusableBuffer data, EcCommitOptions ecCommitOptions, long objectNumber, Task task) {
        this.primary = primary;
        this.backups = backups;
        this.delegate = delegate;
        this.fileHandle = fileHandle;
        this.oldObjectVersion = oldObjectVersion;
        this.truncateSize = truncateSize;
        this.truncateEpoch = truncateEpoch;
        this.write = write;
        this.data = data;
        this.ecCommitOptions = ecCommitOptions;
        this.objectNumber = objectNumber;
        this.task = task;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        // done receives this object, which gives it the delegate and the other fields it needs
        // once the backups answer.
        WriteAndTruncateCallback done = new WriteAndTruncateCallback(this);
        if (backups.isEmpty()) {
            // The local result is cast to OSDWriteResponse, so the local write must deliver that
            // type.
            done.submit((OSDWriteResponse) result, policy);
            return;
        }
        // The quorum counts the primary, so its finished write is one vote and the backups owe
        // quorumSize(n + 1) - 1. For example, with 2 backups, if quorumSize(3) is 2, one backup
        // acknowledgement is enough.
        primary.backupSender.sendTruncateAndWrite(fileHandle.getFile(), backups,
                PrimaryReplicaHandler.quorumSize(backups.size() + 1) - 1, oldObjectVersion, truncateSize,
                truncateEpoch, primary.primaryState.getTruncateLog(), write, data, ecCommitOptions,
                primary.primaryState.getPrimaryEpoch(), done, task);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // The backup send is skipped entirely when the primary's own write failed.
        delegate.submitError(error, policy);
    }
}
