package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

/**
 * Queued second step of a flag request whose lock was set first: applies the flag once the job
 * runs with the primary handler.
 */
class ReplicaPrepareOperation extends PrimaryReplicationJob {
    final ReplicaPrepareCallback prepared;

    ReplicaPrepareOperation(ReplicaPrepareCallback prepared, ReplicatedFile file, Task task, Callback callback) {
        super(prepared.requests, file, task, callback);
        this.prepared = prepared;
    }

    @Override
    void performOperation() {
        // The flag was captured when the lock was set; it is applied with the handler current at
        // run time.
        prepared.requests.executeFlag(getHandler(), file, prepared.flag, getCallback(), this);
    }
}
