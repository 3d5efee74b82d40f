/*
 * A response sink that takes over each delivered buffer and frees it through freeBuffer, while
 * error responses are dropped without any action, so whoever submits to it gets no result back.
 */
package com.peldavik.data.dispatch;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Buffer release callback that frees a delivered buffer and ignores errors.
 */
class BufferReleaseCallback extends ResponseSink<ChunkBuffer> {

    public void freeBuffer(ChunkBuffer buffer, ExecutionPolicy policy) {
        buffer.free();
    }

    @Override
    public void deliver(ChunkBuffer buffer, ExecutionPolicy policy) {
        freeBuffer(buffer, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
    }
}
