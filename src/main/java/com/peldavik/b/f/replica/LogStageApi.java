package com.peldavik.b.f.replica;

import com.peldavik.proto.RPC;

/**
 * Told by a {@link LogBatch} once both its log write and its replication have finished (each with
 * success or an error).
 */
public interface LogStageApi {

    /**
     * Write and replication errors come separately, so a batch can be written while its
     * replication fails.
     */
    void onBatchComplete(LogBatch completed, boolean writeCompleted,
            RPC.RPCHeader.ErrorResponse writeError,
            RPC.RPCHeader.ErrorResponse replicationError);
}
