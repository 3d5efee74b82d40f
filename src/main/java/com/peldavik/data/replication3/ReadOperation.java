/*
 * Queued primary job built for setLock; once run, performOperation just reports success with a
 * null result to the job's callback.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.SetLock;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

class ReadOperation extends PrimaryReplicationJob {
    final LockReplicationStage stage;

    ReadOperation(LockReplicationStage stage, ReplicatedFile replicaSet, SetLock request,
                         Task task, Callback listener)
    {
        super(stage, replicaSet, request, task, listener);
        this.stage = stage;
    }

    @Override
    void performOperation() {
        getCallback().onSuccess(null);
    }
}
