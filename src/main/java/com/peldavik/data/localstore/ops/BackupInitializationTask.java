/*
 * Defers a backup initialization until its turn in a queue. The constructor captures the owner
 * handler, the file and the requested initialization state. When the queue runs the task, run()
 * passes them to BackupResetHandler.initializeBackup together with the callback the base task
 * supplies.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

/**
 * Queued form of a backup initialization, queued under the file key.
 */
class BackupInitializationTask extends NamedStorageTask {
    final BackupResetHandler owner;
    final ReplicatedFile file;
    final STORAGESERVICEREPLICATION.BackupInitializationState state;

    BackupInitializationTask(BackupResetHandler owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupInitializationState state) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.state = state;
    }

    @Override
    public void run() {
        owner.initializeBackup(file, state, getCallback());
    }

    @Override
    public String getDescription() {
        return "initializeBackup";
    }
}
