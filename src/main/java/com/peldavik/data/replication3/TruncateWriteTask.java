/*
 * Holds a backup truncate-and-write request, including its data buffer, until replicate() runs it.
 * It is built by backupWriteAndTruncate when the task is in the background or no handler exists
 * yet. performOperation then replays the request through executeBackupTruncateAndWrite with the
 * job's handler, callback and context.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

import java.util.List;

/**
 * Queued backup truncate-and-write.
 */
class TruncateWriteTask extends BackupReplicationJob {
    final long truncateVersion;
    final long offsetBeforeTruncate;
    final long writeEndOffset;
    final List writeMap;
    final ObjectWrite write;
    /**
     * The same buffer object the request arrived with. Its remaining bytes are counted and written
     * only when the job runs.
     */
    final ReusableBuffer buffer;
    final EcCommitOptions ecOpt;
    final int dataIdx;
    final ReplicatedTruncate owner;
    
    TruncateWriteTask(ReplicatedTruncate owner, ReplicatedFile file, Task task,
            Callback completion,
            long truncateVersion, long offsetBeforeTruncate, long writeEndOffset,
            List writeMap, ObjectWrite write,
            ReusableBuffer buffer, EcCommitOptions ecOpt, int dataIdx) {
        super(owner, file, task, completion);
        this.owner = owner;
        this.truncateVersion = truncateVersion;
        this.offsetBeforeTruncate = offsetBeforeTruncate;
        this.writeEndOffset = writeEndOffset;
        this.writeMap = writeMap;
        this.write = write;
        this.buffer = buffer;
        this.ecOpt = ecOpt;
        this.dataIdx = dataIdx;
    }
    
    @Override
    void performOperation() {
        // Arguments are passed in the order that executeBackupTruncateAndWrite declares, with the
        // job's context as the policy.
        owner.executeBackupTruncateAndWrite(getHandler(), file,
                truncateVersion, offsetBeforeTruncate, writeEndOffset, writeMap, write, buffer, ecOpt, dataIdx,
                getCallback(), getContext());
    }
}
