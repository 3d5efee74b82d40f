package com.peldavik.foundation.buffer;

/** A pool that hands out {@link ReusableBuffer}s and takes their memory back once freed. */
public interface BufferPoolBackend {

    /** Returns a buffer with the given capacity and exactly one reference. */
    ReusableBuffer allocate(int capacity);

    /** Takes back the memory of a root buffer whose last reference was freed. */
    void release(ReusableBuffer buffer);

    long getPoolSizeForBufferSize(long bufferSize);

    int getFittingOrLargestBucketSize(int hintBufferSize);

    /**
     * Whether every buffer handed out has been released again, for spotting leaks.
     */
    boolean areAllBuffersFreed();

    void shutdown();
}
