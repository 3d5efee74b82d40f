package com.peldavik.rdma;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.peldavik.foundation.buffer.BucketedBufferPool;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The buffer pool with RDMA in use: its memory comes page aligned from the RDMA allocator. */
class RdmaBufferAllocatorTest {

    /**
     * Buffers of every bucket must start on a 4096-byte boundary.
     */
    @Test
    void poolHandsOutPageAlignedBuffersOfEveryBucket() {
        // As the data and metadata services configure the pool when RDMA came up.
        BufferPool.configure(BucketedBufferPool.defaultBucketSizes,
                BucketedBufferPool.defaultBucketCounts, new RdmaBufferAllocator());
        List<ReusableBuffer> held = new ArrayList<>();
        try {
            // These sizes include powers of two and sizes that are not, so requests fall into more
            // than one bucket.
            for (int size : new int[] {100, 512, 8 * 1024, 10000, 17 * 1000}) {
                // All buffers stay held, so each allocation is a new buffer and not one handed
                // back.
                for (int i = 0; i < 16; i++) {
                    ReusableBuffer buffer = BufferPool.allocate(size);
                    held.add(buffer);
                    // remaining() matches the requested size, not the size of the bucket behind
                    // it.
                    assertEquals(size, buffer.remaining());
                    // ByteBuffer.alignmentOffset with a unit above 8 also throws for a non-direct
                    // buffer, so this line checks that the buffer is direct as well as aligned.
                    assertEquals(0, buffer.getBuffer().alignmentOffset(0, 4096));
                }
            }
        } finally {
            // The pool is static, so buffers are freed before it is unconfigured, and unconfigure
            // keeps this allocator out of other tests.
            BufferPool.free(held);
            BufferPool.unconfigure();
        }
    }
}
