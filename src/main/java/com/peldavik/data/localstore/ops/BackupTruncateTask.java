package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.List;

/**
 * Queued form of a backup truncate-and-write. It carries the arguments to
 * BackupStorageOperations.doBackupTruncateAndWrite.
 */
class BackupTruncateTask extends NamedStorageTask {

    final ReplicatedFile file; final long oldSize;
    final long newSize, offset; final List entries;
    final ObjectWrite metadata; final ReusableBuffer buffer;

    final EcCommitOptions checksum; final int priority2;
    final double cost; final BackupStorageOperations BackupStorageOperations;

    /**
     * Only the value of priority is kept, in priority2.
     */
    BackupTruncateTask(BackupStorageOperations backupStorageOperations, final String fileKey, ResponseSink sink,
            ReplicatedFile file, long oldSize, long newSize,
            long offset, List entries, ObjectWrite metadata,
            ReusableBuffer buffer, EcCommitOptions checksum,  int priority, double cost) {
        super(fileKey, sink);
        this.BackupStorageOperations = backupStorageOperations;
        this.file = file;
        this.oldSize = oldSize;
        this.newSize = newSize;
        this.offset = offset;
        this.entries = entries;
        this.metadata = metadata;
        this.buffer = buffer;
        this.checksum = checksum;
        this.priority2 = priority;
        this.cost = cost;
    }

    @Override
    public void run() {
        BackupStorageOperations.doBackupTruncateAndWrite(this.file, this.oldSize, this.newSize, this.offset, this.entries, this.metadata, this.buffer, this.checksum, this.priority2, this.getCallback());
    }

    /**
     * The write cost estimate, used as the scheduling weight.
     */
    @Override
    public double getWeight() {
        return cost;
    }

    /**
     * Returns the fileSetId of the operations object, not a time value.
     */
    @Override
    public long getDeadline2() {
        return this.BackupStorageOperations.fileSetId;
    }

    @Override
    public String getDescription() {
        return "backupTruncateAndWrite";
    }
}
