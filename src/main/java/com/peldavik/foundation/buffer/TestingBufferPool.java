/*
 * Serves as a buffer pool backend for tests, with no pooling: each allocation gets fresh direct
 * memory of exactly the requested size. A counter goes up on each allocate and down on each
 * release, so areAllBuffersFreed reports whether every root buffer has been released.
 */
package com.peldavik.foundation.buffer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/** An unpooled backend for tests: allocates exactly what is asked and counts buffers in use. */
class TestingBufferPool implements BufferPoolBackend {

    private final AtomicLong inUse = new AtomicLong();

    @Override
    public ReusableBuffer allocate(int capacity) {
        inUse.incrementAndGet();
        return new ReusableBuffer(ByteBuffer.allocateDirect(capacity), capacity, this);
    }

    @Override
    public void release(ReusableBuffer buffer) {
        // ReusableBuffer calls release only when a root buffer loses its last reference, so
        // freeing views never changes this count.
        inUse.decrementAndGet();
    }

    @Override
    public long getPoolSizeForBufferSize(long bufferSize) {
        return 0;
    }

    @Override
    public int getFittingOrLargestBucketSize(int hintBufferSize) {
        // This backend has no buckets, so the hint is returned unchanged.
        return hintBufferSize;
    }

    @Override
    public boolean areAllBuffersFreed() {
        return inUse.get() == 0;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public String toString() {
        return "TestingBufferPool: " + inUse.get() + " buffers in use";
    }
}
