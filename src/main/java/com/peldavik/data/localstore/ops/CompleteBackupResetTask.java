/*
 * Queues the last step of a backup reset. When the queue runs the task, it passes the captured
 * handler, file and reset state, with the callback the base task supplies, to
 * BackupResetHandler.completeBackupReset. It holds the same fields as BackupResetTask and differs
 * only in the handler method it calls.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION;

/**
 * Queued form of the last step of a backup reset, queued under the file key.
 */
class CompleteBackupResetTask extends NamedStorageTask {
    final BackupResetHandler owner;
    final ReplicatedFile file;
    final STORAGESERVICEREPLICATION.BackupResetState update;

    CompleteBackupResetTask(BackupResetHandler owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            STORAGESERVICEREPLICATION.BackupResetState update) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.update = update;
    }

    @Override
    public void run() {
        owner.completeBackupReset(file, update, getCallback());
    }

    @Override
    public String getDescription() {
        return "completeBackupReset";
    }
}
