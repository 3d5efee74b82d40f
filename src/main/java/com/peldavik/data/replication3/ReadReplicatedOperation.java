/*
 * Carries a read that ReadReplicationStage.read did not serve directly, either because the task is
 * background or because the file had no ready replica operations. The constructor copies the read
 * arguments into final fields. When the queued job runs, performOperation passes them to
 * readLocal, the same routine the direct path uses, so both paths read the same way.
 */
package com.peldavik.data.replication3;

import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.Task;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.STORAGESERVICE;

/**
 * Queued read holding every read parameter until the job runs.
 */
class ReadReplicatedOperation extends PrimaryReplicationJob {

    /**
     * Copied unchanged from the read call and not checked here, so readLocal receives exactly the
     * values the caller passed.
     */
    final long offset, length;
    final int bufferSize;
    final boolean returnLatestData;
    final boolean ohint;
    final STORAGESERVICE.ReadEcOptions ecOptions;
    final GlobalTypes.OSDWriteResponse qos;
    final FILEDATAMODEL.FileAccessCapability.Mode accessMode;
    final ReadReplicationStage stage;

    ReadReplicatedOperation(ReadReplicationStage stage, ReplicatedFile file,
                            Task task, Callback listener, long offset, long length,
                            int bufferSize, boolean returnLatestData, boolean ohint,
                            STORAGESERVICE.ReadEcOptions ecOptions,
                            GlobalTypes.OSDWriteResponse qos,
                            FILEDATAMODEL.FileAccessCapability.Mode accessMode) {
        // The stage is passed to the base job as its owner and also kept in a field, because
        // readLocal is package-private on ReadReplicationStage.
        super(stage, file, task, listener);
        this.stage = stage;

        this.offset = offset;
        this.length = length;
        this.bufferSize = bufferSize;
        this.returnLatestData = returnLatestData;
        this.ohint = ohint;
        this.ecOptions = ecOptions;
        this.qos = qos;
        this.accessMode = accessMode;
    }

    @Override
    void performOperation() {
        // Uses the job's handler and task as the replica operations and the execution policy.
        stage.readLocal(getHandler(), file, offset, length, bufferSize, returnLatestData, ohint,
                        ecOptions, qos, accessMode, getCallback(), getContext());
    }
}
