/*
 * Queued form of ReplicatedStatusRequest.sync; when the job runs, performOperation calls
 * executeStatus with the base job's handler, callback and context.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;

class StatusRetryTask extends PrimaryReplicationJob {
    /**
     * Kept so the job can reach the owner's package-private executeStatus.
     */
    final ReplicatedStatusRequest owner;
    
    StatusRetryTask(ReplicatedStatusRequest owner,
            ReplicatedFile file, Task task,
            Callback completion) {
        super(owner, file, task, completion);
        this.owner = owner;
    }
    
    @Override
    void performOperation() {
        owner.executeStatus(getHandler(), file, getCallback(), getContext());
    }
}
