package com.peldavik.rdma;

import com.peldavik.foundation.buffer.BufferAllocator;

import java.nio.ByteBuffer;

/**
 * Memory of the buffer pool when RDMA is in use: direct buffers aligned to the page size, as the
 * RDMA device's memory registration (done by the native RDMA layer) needs whole pages.
 */
public class RdmaBufferAllocator implements BufferAllocator {

    /**
     * Alignment unit and rounding step for every allocation.
     */
    private static final int PAGE_SIZE = 4096;

    @Override
    public ByteBuffer allocate(int size) {
        // Rounds size up to whole pages and adds one page minus a byte of slack, so a page-aligned
        // start always leaves the rounded size. For size 5000: 8192 + 4095 = 12287 bytes are
        // allocated, and at most 4095 of them are skipped.
        ByteBuffer memory = ByteBuffer.allocateDirect((size + PAGE_SIZE - 1) / PAGE_SIZE * PAGE_SIZE + PAGE_SIZE - 1);
        ByteBuffer aligned = memory.alignedSlice(PAGE_SIZE);
        // The caller sees exactly size bytes: the slice below starts at the aligned address with
        // capacity size.
        aligned.limit(size);
        return aligned.slice();
    }

    @Override
    public void free(ByteBuffer buffer) {
        // The memory goes back to the JVM once the buffer is garbage.
    }
}
