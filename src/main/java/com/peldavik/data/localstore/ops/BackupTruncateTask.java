/*
 * Holds every argument of a backup truncate-and-write so that it can wait in the storage queue.
 * When run, it passes them to the owner's doBackupTruncateAndWrite, and the outcome reaches the
 * sink through the callback the superclass provides. The queue's weight and deadline are taken
 * from the cost and owner fields set here.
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
 * Queued form of a backup truncate-and-write. It carries the arguments to
 * BackupStorageOperations.doBackupTruncateAndWrite.
 */
class BackupTruncateTask extends NamedStorageTask {

    final ReplicatedFile file; final long expectedCurrentOV;
    final long truncateSize, truncateEpoch; final List tlogs;
    /**
     * The buffer is stored by reference, not copied, and run hands that same buffer to the owner.
     */
    final ObjectWrite write; final ReusableBuffer data;

    final EcCommitOptions commitOptions; final int epoch;
    final double cost; final BackupStorageOperations owner;

    BackupTruncateTask(BackupStorageOperations owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file, long expectedCurrentOV, long truncateSize,
            long truncateEpoch, List tlogs, ObjectWrite write,
            ReusableBuffer data, EcCommitOptions commitOptions,  int epoch, double cost) {
        // The superclass keeps the key and the sink, and run obtains the callback from it through
        // getCallback.
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.expectedCurrentOV = expectedCurrentOV;
        this.truncateSize = truncateSize;
        this.truncateEpoch = truncateEpoch;
        this.tlogs = tlogs;
        this.write = write;
        this.data = data;
        this.commitOptions = commitOptions;
        this.epoch = epoch;
        this.cost = cost;
    }

    @Override
    public void run() {
        // The file key is not passed on here. truncateEpoch and epoch are separate arguments,
        // given in the order doBackupTruncateAndWrite declares them.
        owner.doBackupTruncateAndWrite(this.file, this.expectedCurrentOV, this.truncateSize, this.truncateEpoch, this.tlogs, this.write, this.data, this.commitOptions, this.epoch, this.getCallback());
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
    public long getSchedulingDeadline() {
        // The field is read at call time, so every task built from one owner reports whatever
        // value that owner holds at that moment.
        return this.owner.fileSetId;
    }

    @Override
    public String getDescription() {
        return "backupTruncateAndWrite";
    }
}
