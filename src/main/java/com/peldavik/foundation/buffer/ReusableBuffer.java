package com.peldavik.foundation.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference-counted buffer, taken from a {@link BufferPoolBackend}. It starts with one reference;
 * {@link #freeBuffer()} drops one, and when the last one is gone the memory goes back to the pool.
 * A view ({@link #createViewBuffer()}) shares the memory of its buffer and holds a reference on
 * it until the view itself is freed.
 */
public final class ReusableBuffer {

    /**
     * Starts at one for the creator; at zero or below the buffer counts as freed.
     */
    final AtomicInteger refCount = new AtomicInteger(1);

    /** The buffer this one is a view of; null for a buffer of its own. */
    final ReusableBuffer viewParent;

    /** The memory as the pool handed it out (shared by all views). */
    private final ByteBuffer parentBuffer;
    /** Offset of index 0 of {@link #buffer} within {@link #parentBuffer}. */
    private final int offset;
    private final ByteBuffer buffer;
    private final BufferPoolBackend pool;

    /** A buffer of the given capacity on the memory the pool handed out. */
    ReusableBuffer(ByteBuffer parentBuffer, int capacity, BufferPoolBackend pool) {
        this.viewParent = null;
        this.parentBuffer = parentBuffer;
        this.offset = 0;
        this.pool = pool;
        // A duplicate keeps the pool memory's own position and limit untouched. The slice puts
        // index 0 at the memory's start; a capacity beyond the memory's fails in limit().
        ByteBuffer area = parentBuffer.duplicate();
        area.position(0).limit(capacity);
        this.buffer = area.slice();
    }

    private ReusableBuffer(ReusableBuffer viewParent, ByteBuffer buffer, int offset) {
        this.viewParent = viewParent;
        this.parentBuffer = viewParent.parentBuffer;
        this.offset = offset;
        this.pool = viewParent.pool;
        this.buffer = buffer;
    }

    /** A buffer on memory of its own, not from any pool; freeing it only drops the reference. */
    public static ReusableBuffer wrap(ByteBuffer data) {
        // Clearing a duplicate makes the area span the whole capacity while data itself stays
        // unchanged. The caller's position and limit are then copied onto the buffer.
        ByteBuffer area = data.duplicate();
        area.clear();
        // No pool, so the last freeBuffer only drops the count.
        ReusableBuffer result = new ReusableBuffer(area, data.capacity(), null);
        result.buffer.position(data.position()).limit(data.limit());
        return result;
    }

    /** A buffer over a copy-free wrap of the array. */
    public static ReusableBuffer wrap(byte[] data) {
        return wrap(ByteBuffer.wrap(data));
    }

    /**
     * A view of the whole buffer, with the same indexes, position and limit; it holds a reference
     * on this buffer until it is freed.
     */
    public ReusableBuffer createViewBuffer() {
        checkBufferNotFreed();
        retainForView();
        // Same offset, because the duplicate shares index 0 with this buffer.
        return new ReusableBuffer(this, buffer.duplicate(), offset);
    }

    /** A view of the bytes from (inclusive) to (exclusive), starting at index 0. */
    public ReusableBuffer createViewBuffer(int from, int to) {
        checkBufferNotFreed();
        ByteBuffer area = buffer.duplicate();
        // Limit before position keeps position within the limit. The bounds are 0 <= from <= to <=
        // capacity.
        area.limit(to).position(from);
        ByteBuffer slice = area.slice();
        retainForView();
        // Offsets add up: a view from 10 of a buffer at offset 4 lies at offset 14 in the pool
        // memory.
        return new ReusableBuffer(this, slice, offset + from);
    }

    /**
     * Skips the freed check; both callers check before calling this.
     */
    private void retainForView() {
        refCount.incrementAndGet();
    }

    /** Adds a reference; each needs its own {@link #freeBuffer()}. */
    public void retain() {
        checkBufferNotFreed();
        refCount.incrementAndGet();
    }

    /**
     * Drops a reference. With the last one, a view drops its reference on the buffer it views, and
     * a buffer of its own goes back to its pool.
     */
    public void freeBuffer() {
        // Decrement first, so exactly one caller sees zero and releases.
        int remaining = refCount.decrementAndGet();
        if (remaining > 0) {
            return;
        }
        if (remaining < 0) {
            throw new IllegalStateException("buffer freed more often than referenced: " + this);
        }
        // A view at zero drops its single reference on the buffer it views; that may in turn
        // release the pool memory.
        if (viewParent != null) {
            viewParent.freeBuffer();
        } else if (pool != null) {
            pool.release(this);
        }
    }

    public boolean isFreed() {
        return refCount.get() <= 0;
    }

    public void checkBufferNotFreed() {
        if (refCount.get() <= 0) {
            throw new IllegalStateException("buffer has already been freed: " + this);
        }
    }

    public int getRefCount() {
        return refCount.get();
    }

    /** The memory as the pool handed it out. */
    ByteBuffer getParent() {
        return parentBuffer;
    }

    BufferPoolBackend getBufferPool() {
        return pool;
    }

    /** The usable area of the buffer. */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    /** The buffers' areas, for a gathering write. */
    public static ByteBuffer[] packBuffers(ReusableBuffer[] buffers) {
        ByteBuffer[] result = new ByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            result[i] = buffers[i].buffer;
        }
        return result;
    }

    /**
     * For each buffer, the memory as registered with the pool, the offset of the buffer's data
     * (from its position) in that memory, and the number of data bytes.
     */
    public static void packBuffersForRdma(ReusableBuffer[] source, ByteBuffer[] buffers,
                                          int[] offsets, int[] capacities) {
        for (int i = 0; i < source.length; i++) {
            buffers[i] = source[i].parentBuffer;
            // Example: a view at offset 14 with position 3 has its data at 17 in the registered
            // memory.
            offsets[i] = source[i].offset + source[i].buffer.position();
            capacities[i] = source[i].buffer.remaining();
        }
    }

    // The ByteBuffer operations, on the usable area.

    public int capacity() {
        return buffer.capacity();
    }

    public int position() {
        return buffer.position();
    }

    public ReusableBuffer position(int newPosition) {
        buffer.position(newPosition);
        return this;
    }

    public int limit() {
        return buffer.limit();
    }

    public ReusableBuffer limit(int newLimit) {
        buffer.limit(newLimit);
        return this;
    }

    public int remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public ReusableBuffer flip() {
        buffer.flip();
        return this;
    }

    public ReusableBuffer clear() {
        buffer.clear();
        return this;
    }

    public ReusableBuffer reset() {
        buffer.reset();
        return this;
    }

    public boolean isDirect() {
        return buffer.isDirect();
    }

    public ByteOrder order() {
        return buffer.order();
    }

    public ReusableBuffer order(ByteOrder order) {
        buffer.order(order);
        return this;
    }

    /** A copy of the bytes from the start of the buffer to its limit. */
    public byte[] array() {
        // Copies from index 0, not from the position: with position 5 and limit 20 it returns 20
        // bytes. The position stays as it was.
        byte[] copy = new byte[buffer.limit()];
        buffer.duplicate().position(0).get(copy);
        return copy;
    }

    public byte get() {
        return buffer.get();
    }

    public byte get(int index) {
        return buffer.get(index);
    }

    public ReusableBuffer get(byte[] dst) {
        buffer.get(dst);
        return this;
    }

    public ReusableBuffer get(byte[] dst, int off, int len) {
        buffer.get(dst, off, len);
        return this;
    }

    public int getInt() {
        return buffer.getInt();
    }

    public int getInt(int index) {
        return buffer.getInt(index);
    }

    public long getLong() {
        return buffer.getLong();
    }

    public long getLong(int index) {
        return buffer.getLong(index);
    }

    public ReusableBuffer put(byte b) {
        buffer.put(b);
        return this;
    }

    public ReusableBuffer put(byte[] src) {
        buffer.put(src);
        return this;
    }

    public ReusableBuffer put(byte[] src, int off, int len) {
        buffer.put(src, off, len);
        return this;
    }

    public ReusableBuffer put(ByteBuffer src) {
        buffer.put(src);
        return this;
    }

    public ReusableBuffer put(ReusableBuffer src) {
        // Advances the position of src as well, by the number of bytes copied.
        buffer.put(src.buffer);
        return this;
    }

    public ReusableBuffer putInt(int value) {
        buffer.putInt(value);
        return this;
    }

    public ReusableBuffer putInt(int index, int value) {
        buffer.putInt(index, value);
        return this;
    }

    public ReusableBuffer putLong(long value) {
        buffer.putLong(value);
        return this;
    }

    public ReusableBuffer putLong(int index, long value) {
        buffer.putLong(index, value);
        return this;
    }

    @Override
    public String toString() {
        return "ReusableBuffer(position=" + buffer.position() + ", limit=" + buffer.limit()
                + ", capacity=" + buffer.capacity() + ", refCount=" + refCount.get()
                + (viewParent != null ? ", view" : "") + ")";
    }
}
