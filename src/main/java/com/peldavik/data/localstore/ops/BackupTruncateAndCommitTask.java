/*
 * Carries the arguments of a backup truncate-and-commit so the storage stage can run it later; run
 * forwards them unchanged to doBackupTruncateAndCommit together with the task's callback.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.List;

/**
 * Queued form of backupTruncateAndCommit.
 */
class BackupTruncateAndCommitTask extends NamedStorageTask {

    final BackupStorageOperations owner;
    final ReplicatedFile file;
    final List<STORAGESERVICEREPLICATION.TruncateRecord> truncateRecords;
    final long expectedVersion;
    final boolean flush;
    final boolean forceWrite;
    final int epoch;

    BackupTruncateAndCommitTask(
            BackupStorageOperations owner, String key, ResponseSink cb, ReplicatedFile file,
            List<STORAGESERVICEREPLICATION.TruncateRecord> sortedTruncateRecords, long expectedVersion, boolean flush,
            boolean forceWrite, int epoch) {
        // The key is the file id supplied by BackupStorageOperations, so the base task is keyed
        // per file.
        super(key, cb);
        this.owner = owner;
        this.file = file;
        // The list is kept by reference, so the caller must not change it before the task runs.
        this.truncateRecords = sortedTruncateRecords;
        this.expectedVersion = expectedVersion;
        this.flush = flush;
        this.forceWrite = forceWrite;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        owner.doBackupTruncateAndCommit(file, truncateRecords, expectedVersion, flush,
                forceWrite, epoch, getCallback());
    }

    @Override
    public long getSchedulingDeadline() {
        // Returns the value the owner read from DeviceProfile at construction, so every task of
        // one owner reports the same deadline.
        return owner.fileSetId;
    }

    @Override
    public String getDescription() {
        return "backupTruncateAndCommit";
    }
}
