package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Result of a backup stripe or object write: stops the latency timer; a local error on the object is
 * handled (a version mismatch reloads the object) before it goes to the caller.
 */
class StripeWriteCallback extends ResponseSink {
    final BackupHandler owner;
    final BucketedTimer timer;
    final ResponseSink responseSink;
    final ReplicationFileRef fileRef;
    final ObjectWrite object;

    StripeWriteCallback(BackupHandler owner, BucketedTimer timer, ResponseSink responseSink,
            ReplicationFileRef fileRef, ObjectWrite object) {
        this.owner = owner;
        this.timer = timer;
        this.responseSink = responseSink;
        this.fileRef = fileRef;
        this.object = object;
    }

    @Override
    public void deliver(Object result, ExecutionPolicy policy) {
        // The timer is stopped first on both paths, so latency excludes the caller's handling.
        timer.stop();
        responseSink.submit(result, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy policy) {
        timer.stop();
        // The error is handled before it is passed on, so a version mismatch has already triggered
        // the object reload when the caller sees it.
        owner.handleReplicaError(fileRef.getFile(), object.getObjectNumber(), object.getObjectVersion(), err);
        responseSink.submitError(err, policy);
    }
}
