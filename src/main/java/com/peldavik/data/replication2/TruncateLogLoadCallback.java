/*
 * Adapts the load's Callback to a ResponseSink. Success completes the waiting handler with null
 * and discards the load result. A failure first goes to the BackupHandler as a replica error for
 * this object and version, then to the handler. Both outcomes are submitted with a deferred
 * execution policy.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Completion of the object load that brings the truncate log of an object up to date: passes the
 * outcome to the waiting handler.
 */
class TruncateLogLoadCallback extends Callback<Object, RPCHeader.ErrorResponse> {
    final BackupHandler owner;
    final ResponseSink handler;
    final ReplicatedFile file;
    final long objectNumber;
    final long lastVersion;

    TruncateLogLoadCallback(BackupHandler owner, ResponseSink handler, ReplicatedFile file, long objectNumber,
            long lastVersion) {
        this.owner = owner;
        this.handler = handler;
        this.file = file;
        this.objectNumber = objectNumber;
        this.lastVersion = lastVersion;
    }

    @Override
    public void handle(Object result) {
        handler.submit(null, ExecutionPolicy.deferred());
    }

    @Override
    public void onError(RPCHeader.ErrorResponse error) {
        // Runs before the handler sees the error, so the replica error handling is done before the
        // caller learns of the failure.
        owner.handleReplicaError(file, objectNumber, lastVersion, error);
        handler.submitError(error, ExecutionPolicy.deferred());
    }
}
