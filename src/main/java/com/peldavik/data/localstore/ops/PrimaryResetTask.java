/*
 * Wraps a primary reset request as a named storage task. The constructor passes the file key and
 * the response sink to the base task. Later, run calls the handler's initiatePrimaryReset with the
 * file, the reset state and the base task's callback.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

/**
 * Queued form of the first step of a primary reset, queued under the file key.
 */
class PrimaryResetTask extends NamedStorageTask {
    final BackupResetHandler owner;
    final ReplicatedFile file;
    final STORAGESERVICEREPLICATION.BackupResetState update;

    PrimaryResetTask(BackupResetHandler owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupResetState update) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.update = update;
    }

    @Override
    public void run() {
        owner.initiatePrimaryReset(file, update, getCallback());
    }

    @Override
    public String getDescription() {
        return "initiatePrimaryReset";
    }
}
