/*
 * Queues the last step of a primary reset. When run, it calls
 * BackupResetHandler.completePrimaryReset with the captured file, reset state and primary epoch,
 * plus the callback the base task supplies.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

/**
 * Queued form of the last step of a primary reset, queued under the file key.
 */
class CompletePrimaryResetTask extends NamedStorageTask {
    final BackupResetHandler owner;
    final ReplicatedFile file;
    final STORAGESERVICEREPLICATION.BackupResetState update;
    /**
     * Epoch of the primary, handed to the handler as is. Unlike the backup reset tasks, this step
     * carries an epoch alongside the reset state.
     */
    final int primaryEpoch;

    CompletePrimaryResetTask(BackupResetHandler owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupResetState update,
            int primaryEpoch) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.update = update;
        this.primaryEpoch = primaryEpoch;
    }

    @Override
    public void run() {
        owner.completePrimaryReset(file, update, primaryEpoch, getCallback());
    }

    @Override
    public String getDescription() {
        return "completePrimaryReset";
    }
}
