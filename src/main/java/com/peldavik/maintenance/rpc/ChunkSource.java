package com.peldavik.maintenance.rpc;

import com.peldavik.proto.RPC;

import java.util.List;

/**
 * Sends the RPC requests of maintenance tasks, limiting how many are in flight per target. All
 * calls must be made on the maintenance thread.
 */
public interface ChunkSource {

    /** @return a new number from a monotonically increasing sequence */
    long nextSequence();

    /** Sends the request as soon as its target's limit admits it. */
    void submit(AbstractRpcRequest request);

    /** The request failed with an overload error: it is queued again. */
    void failRequest(AbstractRpcRequest request, RPC.ErrorType errorType);

    /** The request got its response: its slot is freed. */
    void complete(AbstractRpcRequest request);

    /** @return one row per limit: target, in-flight, limit, responses/s, overload-rejects/s, queue length */
    List describe();
}
