/*
 * Holds every argument of a backup write that must first replay truncate operations, so the write
 * can wait in a queue under the file key. When run() executes, it makes one call to
 * BackupWriteOps.doBackupReplayTruncateAndWrite with the fields in the order they were captured.
 * The callback comes from the base task rather than from a field of its own.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.List;

/**
 * Queued form of a backup write that first replays the truncate log, queued under the file key.
 */
class BackupReplayTruncateAndWriteTask extends NamedStorageTask {
    final BackupWriteOps owner;
    final ReplicatedFile file;
    final ObjectWrite writeData;
    final long objectStart;
    final boolean cancelPending;
    final boolean truncate;
    final boolean createFile;
    final boolean flagged;
    /**
     * Raw list of truncate operations to replay before the write. It is stored as given and passed
     * through unchanged, so its elements are whatever the owner expects.
     */
    final List truncateOperations;
    final long truncateDoneVersion;
    final ReusableBuffer data;
    final EcCommitOptions ecCommitOptions;
    final int epoch;
    /**
     * Scheduling weight reported by getWeight(). The task only stores it, so the caller decides
     * how expensive this write counts.
     */
    final double cost;

    BackupReplayTruncateAndWriteTask(BackupWriteOps owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            ObjectWrite writeData,
            long objectStart,
            boolean cancelPending,
            boolean truncate,
            boolean createFile,
            boolean flagged,
            List truncateOperations,
            long truncateDoneVersion,
            ReusableBuffer data,
            EcCommitOptions ecCommitOptions,
            int epoch,
            double cost) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.writeData = writeData;
        this.objectStart = objectStart;
        this.cancelPending = cancelPending;
        this.truncate = truncate;
        this.createFile = createFile;
        this.flagged = flagged;
        this.truncateOperations = truncateOperations;
        this.truncateDoneVersion = truncateDoneVersion;
        this.data = data;
        this.ecCommitOptions = ecCommitOptions;
        this.epoch = epoch;
        this.cost = cost;
    }

    @Override
    public void run() {
        // cost is not forwarded to the write; it only affects scheduling through getWeight().
        owner.doBackupReplayTruncateAndWrite(file, writeData, objectStart, cancelPending, truncate,
                createFile, flagged, truncateOperations, truncateDoneVersion, data, ecCommitOptions,
                epoch, getCallback());
    }

    @Override
    public double getWeight() {
        return cost;
    }

    @Override
    public String getDescription() {
        return "backupReplayTruncateAndWrite";
    }
}
