/*
 * Response sink placed in front of another sink: a delivered buffer is freed and then a null
 * result is submitted to the next sink, while errors pass through to it unchanged.
 */
package com.peldavik.data.dispatch;

import com.peldavik.data.ResponseSink;
import com.peldavik.data.buffer.ChunkBuffer;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.proto.RPC.RPCHeader;

/**
 * Internal buffer callback forwarding a result to an existing callback. Freeing
 * the buffer is controlled by {@link #freeAndForward(com.peldavik.data.buffer.ChunkBuffer, com.peldavik.foundation.concurrent.ExecutionPolicy)}
 */
class ForwardingCallback extends ResponseSink<ChunkBuffer> {

    final ResponseSink next;
    final ObjectLoaderImpl device;

    ForwardingCallback(ObjectLoaderImpl device, ResponseSink next) {
        this.device = device;
        this.next = next;
    }

    public void freeAndForward(ChunkBuffer buffer, ExecutionPolicy policy) {
        buffer.free();
        // The next sink sees only completion, never the buffer, which has already been freed.
        next.submit(null, policy);
    }

    @Override
    public void deliver(ChunkBuffer buffer, ExecutionPolicy policy) {
        freeAndForward(buffer, policy);
    }

    @Override
    public void deliverError(RPCHeader.ErrorResponse error, ExecutionPolicy policy) {
        next.submitError(error, policy);
    }
}
