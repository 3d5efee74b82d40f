/*
 * Queued form of a forced backup reset. When the job runs, it sends the reset through the
 * coordinator with the handler set on the job, the stored reset state and priority, and the
 * request's context.
 */
package com.peldavik.data.replication3;

import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.dispatch.ExecutionPriority;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.STORAGESERVICEREPLICATION.BackupResetState;

class BackupResetJob extends BackupReplicationJob {
    final STORAGESERVICEREPLICATION.BackupResetState state;

    /**
     * The coordinator captured this when the reset request arrived, so the later send keeps the
     * caller's priority rather than whatever is current when the job runs.
     */
    final ExecutionPriority priority;

    final ReplicationCoordinator service;

    BackupResetJob(ReplicationCoordinator service, ReplicatedFile file, Task request, Callback callback, STORAGESERVICEREPLICATION.BackupResetState state, ExecutionPriority priority) {
        super(service, file, request, callback);
        this.service = service;
        this.state = state;
        this.priority = priority;
    }

    @Override
    void performOperation() {
        this.service.sendBackupReset(getHandler(), this.file, this.state, this.priority, getCallback(), getContext());
    }
}
