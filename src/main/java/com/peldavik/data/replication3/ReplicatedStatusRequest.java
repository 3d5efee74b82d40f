/*
 * Serves a primary-only request on a replicated file by calling deleteObject on its replica
 * handler, either directly or through a queued StatusRetryTask.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;

public class ReplicatedStatusRequest extends ReplicationBase {

    public ReplicatedStatusRequest(ReplicationStage stage) {
        super(stage);
    }

    /**
     * Unlike ReplicatedRequests there is no background-task check. A present handler always takes
     * the direct path after the role check, and a missing one queues the retry job.
     */
    public void sync(ReplicatedFile file, Callback completion, Task task) {
        ReplicaOperations replica = file.getOperationsHandler();
        if (replica != null) {
            if (rejectIfWrongRole(file, replica, ReplicaRole.PRIMARY, completion)) {
                return;
            }
            executeStatus(replica, file, completion, task.getContext());
        } else {
            replicate(file, new StatusRetryTask(this, file, task, completion));
        }
    }

    final void executeStatus(
                   ReplicaOperations replica,
                   ReplicatedFile file, Callback completion, ExecutionPolicy policy) {
        // The ref goes into the closing sink together with completion, so it is not closed here.
        ReplicationFileRef dirhandle = file.acquireReplicationRef(true);
        replica.deleteObject(dirhandle, ResponseSink.ofClosingCallback(dirhandle, completion),
                policy);
    }
}
