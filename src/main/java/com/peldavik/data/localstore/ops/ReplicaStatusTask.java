/*
 * Queues a replica status query for a file. When run, it asks
 * BackupResetHandler.computeReplicaStatus for the status, passing the callback the base task
 * supplies and the flag that says whether to increment the primary epoch. Its description is
 * getReplicaStatus rather than the handler's method name.
 */
package com.peldavik.data.localstore.ops;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.metadata.NamedStorageTask;

/**
 * Queued form of a replica status query, queued under the file key.
 */
class ReplicaStatusTask extends NamedStorageTask {
    final BackupResetHandler owner;
    final ReplicatedFile file;
    final boolean incrementPrimaryEpoch;

    ReplicaStatusTask(BackupResetHandler owner, final String fileKey, ResponseSink sink,
            ReplicatedFile file,
            boolean incrementPrimaryEpoch) {
        super(fileKey, sink);
        this.owner = owner;
        this.file = file;
        this.incrementPrimaryEpoch = incrementPrimaryEpoch;
    }

    @Override
    public void run() {
        owner.computeReplicaStatus(file, incrementPrimaryEpoch, getCallback());
    }

    @Override
    public String getDescription() {
        return "getReplicaStatus";
    }
}
