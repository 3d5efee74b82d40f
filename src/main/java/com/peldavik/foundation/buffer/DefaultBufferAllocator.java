package com.peldavik.foundation.buffer;

import java.nio.ByteBuffer;

/** Allocates direct buffers; their memory goes back to the JVM when they are garbage. */
public class DefaultBufferAllocator implements BufferAllocator {

    @Override
    public ByteBuffer allocate(int size) {
        return ByteBuffer.allocateDirect(size);
    }

    /**
     * Nothing to do: a direct buffer's memory is reclaimed once it becomes unreachable.
     */
    @Override
    public void free(ByteBuffer buffer) {
    }
}
