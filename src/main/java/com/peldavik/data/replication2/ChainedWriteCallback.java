/*
 * Chains a finished write to the commit step of replication. When the sink receives a result, it
 * hands the segment, its byte range, its chunk layout and the caller's success handler to the
 * owner's log replayer through sendObjectCommit. The success handler is not called here, so
 * completion is reported only once the commit step finishes. Error responses skip the commit
 * entirely and go straight to the error handler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.capability.ReplicatedFile;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC;

/**
 * On success, passes the segment and its range on to the owner's
 * log replayer; errors go to the error handler.
 */
class ChainedWriteCallback extends ResponseSink {
    /**
     * Only its logReplayer field is read, and only on success.
     */
    final BackupHandler owner;
    /**
     * Passed on to sendObjectCommit rather than invoked here.
     */
    final ResponseSink successHandler;
    final ResponseSink errorHandler;
    final ReplicatedFile segment;
    final long startOffset;
    final long length;
    final long chunkIndex;
    final long chunkSize;
    final long totalSize;

    /**
     * All values are stored exactly as given; offsets, sizes and the chunk index are not checked.
     */
    ChainedWriteCallback(BackupHandler owner,
                         ReplicatedFile segment,
                         long startOffset, long length,
                         long chunkIndex, long chunkSize, long totalSize,
                         ResponseSink successHandler,
                         ResponseSink errorHandler) {
        this.owner = owner;
        this.segment = segment;
        this.startOffset = startOffset;
        this.length = length;
        this.chunkIndex = chunkIndex;
        this.chunkSize = chunkSize;
        this.totalSize = totalSize;
        this.successHandler = successHandler;
        this.errorHandler = errorHandler;
    }

    /**
     * The result value itself is ignored. Only the arrival of a success starts the commit, which
     * runs under the same execution policy.
     */
    public void onSuccess(Void result, ExecutionPolicy executionPolicy) {
        owner.logReplayer.sendObjectCommit(segment,
                startOffset,
                length,
                chunkIndex,
                chunkSize,
                totalSize,
                successHandler,
                executionPolicy);
    }

    @Override
    public void deliverError(RPC.RPCHeader.ErrorResponse errorResponse, ExecutionPolicy executionPolicy) {
        errorHandler.submitError(errorResponse, executionPolicy);
    }

    @Override
    public void deliver(Object result, ExecutionPolicy executionPolicy) {
        // A null result passes the Void cast; any other non-null object throws ClassCastException
        // before the commit is sent.
        onSuccess((Void) result, executionPolicy);
    }
}
