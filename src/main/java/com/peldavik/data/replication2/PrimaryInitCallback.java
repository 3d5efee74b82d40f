package com.peldavik.data.replication2;

import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.RPC;
import java.util.List;

/**
 * Once the local backup state is reset, the local replica takes the new primary epoch; its result
 * goes to the epoch initializer, which also waits for the remote replicas.
 */
class PrimaryInitCallback extends ResponseSink<Object> {

    final PrimaryReplicaHandler owner;
    final ReplicationFileRef fileRef;
    final EpochInitializer initializer;
    final List<DeviceTarget> replicas;
    final Task task;
    final long replicaSetVersion;

    PrimaryInitCallback(PrimaryReplicaHandler owner, ReplicationFileRef fileRef, EpochInitializer initializer,
            List<DeviceTarget> replicas, Task task, long replicaSetVersion) {
        this.owner = owner;
        this.fileRef = fileRef;
        this.initializer = initializer;
        this.replicas = replicas;
        this.task = task;
        this.replicaSetVersion = replicaSetVersion;
    }

    @Override
    public void deliver(Object value, ExecutionPolicy policy) {
        // The reset's value is ignored. Its success alone triggers the indexed send to the local
        // replica, whose result goes to the initializer's local primary sink.
        owner.backupSender.sendIndexedRetry(fileRef.getFile(), owner.getPrimaryEpoch(),
                initializer.getLocalPrimary(), policy);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        // A failed reset is reported as the local replica's failure, so the initializer still gets
        // a result for it.
        initializer.getLocalPrimary().submitError(error, policy);
    }
}
