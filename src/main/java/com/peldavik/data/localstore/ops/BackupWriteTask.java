/*
 * Wraps a backup write so it can be scheduled by key, deadline and weight before it runs as one
 * call to BackupWriteOps.doBackupWrite. Unlike the NamedStorageTask subclasses beside it, it
 * extends AbstractRpcTask directly and answers the scheduler's questions itself. Its key is the
 * file id and its priority is always 0. It never reports itself started, and it reports itself
 * rejected exactly when the write is metadata only.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.AbstractRpcTask;
import com.peldavik.foundation.concurrent.Callback;

/**
 * Queued form of a backup write under the file id. Metadata-only writes may be rejected from the
 * queue; the deadline and cost are the ones BackupWriteOps computed.
 */
class BackupWriteTask extends AbstractRpcTask {
    final BackupWriteOps owner;
    final ReplicatedFile file;
    final ObjectWrite writeData;
    final long objectStart;
    final boolean cancelPending;
    final boolean truncate;
    final boolean createFile;
    final boolean flagged;
    final int epoch;
    final long truncateVersion;
    final long truncateDoneVersion;
    final ReusableBuffer data;
    final EcCommitOptions ecCommitOptions;
    /**
     * Scheduling deadline computed by the caller and returned unchanged by
     * getSchedulingDeadline().
     */
    final long deadline;
    /**
     * isRejected() returns this value, so a metadata-only write reports itself rejected while any
     * other write does not.
     */
    final boolean metadataOnly;
    final double cost;

    BackupWriteTask(BackupWriteOps owner, Callback callback, ReplicatedFile file,
            ObjectWrite writeData, long objectStart, boolean cancelPending, boolean truncate,
            boolean createFile, boolean flagged, int epoch, long truncateVersion,
            long truncateDoneVersion, ReusableBuffer data, EcCommitOptions ecCommitOptions,
            long deadline, boolean metadataOnly, double cost) {
        super(callback);
        this.owner = owner;
        this.file = file;
        this.writeData = writeData;
        this.objectStart = objectStart;
        this.cancelPending = cancelPending;
        this.truncate = truncate;
        this.createFile = createFile;
        this.flagged = flagged;
        this.epoch = epoch;
        this.truncateVersion = truncateVersion;
        this.truncateDoneVersion = truncateDoneVersion;
        this.data = data;
        this.ecCommitOptions = ecCommitOptions;
        this.deadline = deadline;
        this.metadataOnly = metadataOnly;
        this.cost = cost;
    }

    @Override
    public void run() {
        // deadline, metadataOnly and cost are scheduling inputs only; none of them is passed to
        // the write.
        owner.doBackupWrite(file, writeData, objectStart, cancelPending, truncate, createFile,
                flagged, epoch, truncateVersion, truncateDoneVersion, data, ecCommitOptions,
                getCallback());
    }

    @Override
    public String getKey() {
        // Keyed by the file's id taken from the file object, not by a caller-chosen key as in the
        // NamedStorageTask subclasses.
        return file.getFileId();
    }

    @Override
    public long getSchedulingPriority() {
        return 0;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean isRejected() {
        return metadataOnly;
    }

    @Override
    public long getSchedulingDeadline() {
        return deadline;
    }

    @Override
    public double getWeight() {
        return cost;
    }

    @Override
    public String getDescription() {
        return "backupWrite";
    }
}
