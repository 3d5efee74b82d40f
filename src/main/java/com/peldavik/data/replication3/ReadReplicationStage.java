/*
 * Entry point for replicated reads of a file. read serves the read at once through readLocal when
 * the task is not a background one, the file has a ready handler and the local replica passes the
 * primary role check; otherwise it queues a ReadReplicatedOperation through replicate. readLocal
 * takes a replication reference on the file and passes it, wrapped with the listener, to the
 * handler's readObjectEc.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.replication2.ReplicaOperations;
import com.peldavik.data.replication2.ReplicaRole;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.STORAGESERVICE;

public class ReadReplicationStage extends ReplicationBase {

    /**
     * Counts reads served by the fast path in read, not the queued ones.
     */
    private static final Counter3 bypassReadsCounter =
            new Counter3("/data/replication/bypass_reads",
                         Metrics.MetricDescription.Unit.NO_UNIT,
                         "Number of reads that bypassed the replication stage.");


    public ReadReplicationStage(com.peldavik.data.replication2.ReplicationStage context) {
        super(context);
    }

    /**
     * Forward read operation.
     */
    public void read(ReplicatedFile file, long offset, long length, int bufferSize,
                               boolean returnsLatestData, boolean ohint, STORAGESERVICE.ReadEcOptions ecOptions,
                               GlobalTypes.OSDWriteResponse qos,
                               FILEDATAMODEL.FileAccessCapability.Mode accessMode, Callback listener, Task task) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "replicated read received (fid:%s)", file.getFileId());

        // Background tasks and files without a ready handler never take the fast path; if the role
        // check fails, the listener has already failed and the read is not queued.
        if (!task.isBackground()) {
            ReplicaOperations replicaOps = file.getReadyHandler();
            if (replicaOps != null) {
                if (!rejectIfWrongRole(file, replicaOps, ReplicaRole.PRIMARY, listener)) {
                    // Counted only after the role check passes.
                    bypassReadsCounter.increment();
                    readLocal(replicaOps, file, offset, length, bufferSize, returnsLatestData, ohint, ecOptions, qos,
                              accessMode, listener, task.getContext());
                }
                return;
            }
        }

        ExecutionContext.logTraced("ReplSt:read:enqueue");
        replicate(file, new ReadReplicatedOperation(this, file, task, listener, offset, length,
                                                    bufferSize, returnsLatestData, ohint, ecOptions, qos, accessMode));
    }

    final void readLocal(ReplicaOperations replicaOps, ReplicatedFile file, long offset, long length, int bufferSize,
                                 boolean returnsLatestData, boolean ohint, STORAGESERVICE.ReadEcOptions ecOptions,
                                 GlobalTypes.OSDWriteResponse qos,
                                 FILEDATAMODEL.FileAccessCapability.Mode accessMode, Callback listener, ExecutionPolicy policy) {
        ExecutionContext.logTraced("ReplSt:read:execute");
        // The reference is not closed here; it goes to ResponseSink.ofClosingCallback together
        // with the listener, so its release depends on that sink.
        ReplicationFileRef ref = file.acquireReplicationRef(true);
        replicaOps.readObjectEc(ref, offset, length, bufferSize, returnsLatestData, ohint, ecOptions, qos,
                                accessMode, ResponseSink.ofClosingCallback(ref, listener), policy);
    }
}
