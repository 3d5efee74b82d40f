/*
 * Takes the replica states gathered by the first step of a primary reset and passes them to the
 * owner's runInitReset, together with a new FastResetCallback timed by the init-backup latency
 * timer. An error or a quorum failure ends the reset: the outcome goes straight to the wrapped
 * handler. Every path stops the timer first.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.RPC;

/**
 * Receives the replica states a primary reset gathers (keyed by replica) and continues the reset
 * with them; the primary starts once the new epoch is established.
 */
class ReplicaStateCallback extends CompletionHandler<ArrayMap> {

    final PrimaryReplicaHandler owner;
    final MetricTimer timer;
    final ReplicationFileRef fileRef;
    final CompletionHandler handler;
    final GlobalTypes.DeviceClass deviceClass;
    final long replicaSetVersion;
    final int replicaSetSize;
    final Task task;

    ReplicaStateCallback(PrimaryReplicaHandler owner, MetricTimer timer, ReplicationFileRef fileRef,
            CompletionHandler handler, GlobalTypes.DeviceClass deviceClass, long replicaSetVersion,
            int replicaSetSize, Task task) {
        this.owner = owner;
        this.timer = timer;
        this.fileRef = fileRef;
        this.handler = handler;
        this.deviceClass = deviceClass;
        this.replicaSetVersion = replicaSetVersion;
        this.replicaSetSize = replicaSetSize;
        this.task = task;
    }

    @Override
    public void deliver(ArrayMap responses, ExecutionPolicy policy) {
        // Stops the gathering timer before the init step begins, so the init step is not counted
        // in the gathering latency.
        timer.stop();
        // The caller's handler goes into the FastResetCallback, so the caller gets its answer only
        // when the init step finishes; replicaSetSize and task pass through unchanged.
        owner.runInitReset(deviceClass, fileRef, replicaSetVersion,
                new FastResetCallback(owner, PrimaryReplicaHandler.primaryResetInitBackupLatency.startTimer(),
                        fileRef, handler, replicaSetVersion),
                responses, replicaSetSize, task);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        timer.stop();
        // The init step is skipped here; the caller's handler gets the error under the same
        // execution policy.
        handler.submitError(error, policy);
    }

    @Override
    public void handleCompletion(QuorumErrorState errorState, ExecutionPolicy policy) {
        timer.stop();
        handler.completeWith(errorState, policy);
    }
}
