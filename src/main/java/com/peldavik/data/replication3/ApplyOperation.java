/*
 * Queued primary job that, once run, checks the stored FileLock2 against the file's locks through
 * the stage's applyOperation and reports the result to the job's callback.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.filelock.FileLock2;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

class ApplyOperation extends PrimaryReplicationJob {
    final FileLock2 action;
    final LockReplicationStage stage;

    ApplyOperation(LockReplicationStage stage, ReplicatedFile replicaSet, Task task,
                   Callback completion, FileLock2 action)
    {
        super(stage, replicaSet, task, completion);
        this.stage = stage;
        this.action = action;
    }


    @Override
    void performOperation() {
        stage.applyOperation(file, action, getCallback());
    }
}
