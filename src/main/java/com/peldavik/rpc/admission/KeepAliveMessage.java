/*
 * Keeps one shared outgoing control message whose payload is an RPC header encoded once, from
 * zero-valued arguments, in the static initializer. Each call to getByteBuffers returns a fresh
 * read-only view of those bytes. Release therefore has nothing to free. Completion only bumps the
 * keep-alive counter, and the message reports zero cost and no response.
 */
package com.peldavik.rpc.admission;

import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.pbrpc.message.RpcHeader;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics;

import java.nio.ByteBuffer;

/**
 * Message send when no message has been send on the
 * connection for a while.
 */
public class KeepAliveMessage implements OutgoingMessage {

    private static final Counter3 keepAliveSentCounter = new Counter3(
            "/rpc_server/keep_alive_sent", Metrics.MetricDescription.Unit.NO_UNIT, "Number of keep-alives sent");

    private static final ByteBuffer keepAliveBuffer;
    private static final KeepAliveMessage instance;
    
    static {
        ByteBuffer buffer = ByteBuffer.allocateDirect(12);
        
        new RpcHeader(0, 0, 0).encode(buffer);

        // The flip turns the written region into the readable region: position goes to 0 and limit
        // to the number of bytes encoded, so senders write exactly the header.
        buffer.flip();
        // The base buffer is made read-only so no holder of a view can change the bytes every
        // keep-alive shares.
        keepAliveBuffer = buffer.asReadOnlyBuffer();
        
        instance = new KeepAliveMessage();
    }
    
    private KeepAliveMessage() {
    }
    
    public static KeepAliveMessage getInstance() {
        return instance;
    }
    
    @Override
    public void release() {
        // static, no work to do here
    }

    @Override
    public ByteBuffer[] getByteBuffers() {
        return getKeepAliveBuffers();
    }

    @Override
    public int getBufferCount() {
        return 1;
    }

    public static ByteBuffer[] getKeepAliveBuffers() {
        // A new view is made per call so each send has its own position and limit; writing one
        // keep-alive cannot drain the buffer for the next.
        return new ByteBuffer[] {
            keepAliveBuffer.asReadOnlyBuffer()
        };
    }

    @Override
    public void complete(boolean success) {
        // The counter counts every completion, whether success is true or false.
        keepAliveSentCounter.increment();
    }

    @Override
    public boolean isControlMessage() {
        return true;
    }

    @Override
    public void onEnqueued() {
    }

    @Override
    public void checkBuffers() {
    }

    @Override
    public long getCost() {
        return 0;
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return null;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

}
