package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

import java.util.List;

/**
 * Queued backup truncate-and-write. Field names differ from the executor's parameters, and each
 * field is passed in constructor order.
 */
class TruncateWriteTask extends BackupReplicationJob {
    final long expectedVersion;
    final long offset;
    final long size;
    final List entries;
    final ObjectWrite request2;
    final ReusableBuffer buffer;
    final EcCommitOptions writeInfo;
    final int flags;
    final ReplicatedTruncate owner;
    
    TruncateWriteTask(ReplicatedTruncate owner, ReplicatedFile file, Task task,
            Callback completion,
            long expectedVersion, long offset, long size,
            List entries, ObjectWrite request2,
            ReusableBuffer buffer, EcCommitOptions writeInfo, int flags) {
        super(owner, file, task, completion);
        this.owner = owner;
        this.expectedVersion = expectedVersion;
        this.offset = offset;
        this.size = size;
        this.entries = entries;
        this.request2 = request2;
        this.buffer = buffer;
        this.writeInfo = writeInfo;
        this.flags = flags;
    }
    
    @Override
    void performOperation() {
        // The argument order must match executeBackupTruncateAndWrite: expectedVersion, offset and
        // size map to truncateVersion, offsetBeforeTruncate and writeEndOffset, and flags maps to
        // dataIdx.
        owner.executeBackupTruncateAndWrite(getHandler(), file,
                expectedVersion, offset, size, entries, request2, buffer, writeInfo, flags,
                getCallback(), getContext());
    }
}
