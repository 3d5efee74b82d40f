package com.peldavik.foundation.buffer;

import java.nio.ByteBuffer;

/** Provides the memory behind the buffers of a pool. */
public interface BufferAllocator {

    ByteBuffer allocate(int size);

    /**
     * Takes back memory from allocate; the default allocator ignores it.
     */
    void free(ByteBuffer buffer);
}
