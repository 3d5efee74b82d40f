/*
 * Carries a batch of truncate records and their epoch until the queue runs the task. It then hands
 * them to BackupStorageOperations.doBackupTruncate with the callback the base task supplies.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

import java.util.List;

/**
 * Queued form of a backup truncate, queued under the file key.
 */
class BackupTruncateAsyncTask extends NamedStorageTask {
    final BackupStorageOperations owner;
    final ReplicatedFile file;
    /**
     * Stored as given, not copied; the records are read only when run() executes.
     */
    final List<STORAGESERVICEREPLICATION.TruncateRecord> records;
    final int epoch;

    BackupTruncateAsyncTask(BackupStorageOperations owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            List<STORAGESERVICEREPLICATION.TruncateRecord> records,
            int epoch) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.records = records;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        owner.doBackupTruncate(file, records, epoch, getCallback());
    }

    @Override
    public String getDescription() {
        return "backupTruncate";
    }
}
