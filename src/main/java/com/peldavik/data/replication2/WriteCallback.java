/*
 * Keeps copies of every sendWrite argument from writeObjectWithMetrics, so the write can be issued
 * once the truncate log load completes. Two sinks are kept: responseSink gets the answer to the
 * reissued write, and handler gets a load failure. Only the error path stops the timer here; on
 * success the timer is left to responseSink, which was built with the same timer.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicationFileRef;
import com.peldavik.data.metadata.ObjectWrite;
import com.peldavik.data.replication4.EcCommitOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.BucketedTimer;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Second stage of a backup write: after the truncate log has loaded, repeats sendWrite
 * with the saved arguments.
 */
class WriteCallback extends ResponseSink {
    final ReplicationFileRef fileRef;
    final ObjectWrite object;
    final long commitId;
    final boolean isCreate, isAppend, isInline, isDelete;
    final int resetIndex;
    /**
     * min and max hold the first and last version passed on to sendWrite.
     */
    final long min;
    final long max;
    final ReusableBuffer segment;
    final EcCommitOptions commitOptions;
    /**
     * Sink of the reissued write; in writeObjectWithMetrics this is the StripeWriteCallback.
     */
    final ResponseSink responseSink;
    final BucketedTimer timer;
    /**
     * The caller's original sink, used only when loading the truncate log fails.
     */
    final ResponseSink handler;
    final BackupHandler owner;

    WriteCallback(BackupHandler owner, ReplicationFileRef fileRef,
            ObjectWrite object, long commitId, boolean isCreate, boolean isAppend,
            boolean isInline, boolean isDelete, int resetIndex, long min, long max,
            ReusableBuffer segment, EcCommitOptions commitOptions, ResponseSink responseSink,
            BucketedTimer timer, ResponseSink handler) {
        super();
        this.owner = owner;
        this.fileRef = fileRef;
        this.object = object;
        this.commitId = commitId;
        this.isCreate = isCreate;
        this.isAppend = isAppend;
        this.isInline = isInline;
        this.isDelete = isDelete;
        this.resetIndex = resetIndex;
        this.min = min;
        this.max = max;
        this.segment = segment;
        this.commitOptions = commitOptions;
        this.responseSink = responseSink;
        this.timer = timer;
        this.handler = handler;

    }

    /**
     * The delivered value is ignored; min is passed as the first version and max as the last
     * version.
     */
    public void completeSuccess(Void v, ExecutionPolicy exec) {
        owner.logReplayer.sendWrite(fileRef.getFile(), object, commitId, isCreate, isAppend,
                isInline, isDelete, resetIndex, min, max, segment,
                commitOptions, responseSink, exec);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse err, ExecutionPolicy exec) {
        // The timer stops before the error is passed on, so the sample ends at the failed load.
        timer.stop();
        handler.submitError(err, exec);
    }

    @Override
    public void deliver(Object value, ExecutionPolicy context) {
        completeSuccess((Void) value, context);
    }
}
