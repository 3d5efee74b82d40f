package com.peldavik.rdma;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.BufferPoolBackend;
import com.peldavik.foundation.buffer.ReusableBuffer;
import java.nio.ByteBuffer;

/**
 * The buffers RDMA sends from and receives into: responses are serialized into buffers of the
 * service's buffer pool (whose memory, with RDMA on, comes from {@link RdmaBufferAllocator}), and
 * received messages are wrapped where the native layer left them.
 */
public class RdmaBufferFactory implements BufferPoolBackend {

    /**
     * A single shared instance; it holds no state of its own.
     */
    private static final RdmaBufferFactory instance = new RdmaBufferFactory();

    public static RdmaBufferFactory getInstance() {
        return instance;
    }

    /** The bytes [position, limit) of a buffer filled by the native layer. */
    public ReusableBuffer wrap(ByteBuffer buffer, int position, int limit) {
        // The duplicate leaves the caller's position and limit untouched while sharing its bytes.
        ByteBuffer view = buffer.duplicate();
        // Limit is set before position, since position() throws if it exceeds the current limit.
        // With position 16 and limit 80, the result holds 64 bytes at index 0.
        view.limit(limit);
        view.position(position);
        return ReusableBuffer.wrap(view.slice());
    }

    @Override
    public ReusableBuffer allocate(int capacity) {
        // Capacity and bucket sizing come from the service's BufferPool, not from this class.
        return BufferPool.allocate(capacity);
    }

    @Override
    public void release(ReusableBuffer buffer) {
        // Buffers go back to the pool's current implementation, the same pool that allocate()
        // draws from.
        BufferPool.getImplementation().release(buffer);
    }

    @Override
    public long getPoolSizeForBufferSize(long bufferSize) {
        return BufferPool.getPoolSizeForBufferSize(bufferSize);
    }

    @Override
    public int getFittingOrLargestBucketSize(int hintBufferSize) {
        return BufferPool.getFittingOrLargestBucketSize(hintBufferSize);
    }

    @Override
    public boolean areAllBuffersFreed() {
        return BufferPool.areAllBuffersFreed();
    }

    @Override
    public void shutdown() {
        // the service's buffer pool is shut down with the service
    }
}
