/*
 * A read-only SeekableByteChannel that serves a caller's ByteBuffer in place. Reads copy from the
 * shared buffer and advance its position, so getBuffer shows how far reading got. Seeking moves
 * that same position within 0..limit. Writes and truncation always throw. close only marks the
 * channel closed, and every later read, position or size call then throws ClosedChannelException.
 */
package com.peldavik.foundation;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A read-only channel over the bytes of a buffer (from 0 to its limit); the channel position is
 * the buffer's position.
 */
public class ByteBufferSource implements SeekableByteChannel {

    /**
     * The caller's buffer, not a duplicate: the channel position and the buffer position are the
     * same field, and getBuffer exposes it.
     */
    private final ByteBuffer buffer;
    private boolean open = true;

    public ByteBufferSource(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** The buffer itself, positioned at the channel position. */
    public ByteBuffer getBuffer() {
        return buffer;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        checkOpen();
        if (!buffer.hasRemaining()) {
            return -1;
        }
        // Copies at most what dst can take. For example, 10 bytes left and 4 free in dst copies 4
        // bytes and returns 4.
        int count = Math.min(dst.remaining(), buffer.remaining());
        // A duplicate with its limit cut to count keeps dst.put from overflowing dst and leaves
        // this buffer's own limit untouched.
        ByteBuffer slice = buffer.duplicate();
        slice.limit(slice.position() + count);
        dst.put(slice);
        // The duplicate's position does not move the shared buffer, so the channel position is
        // advanced here by hand.
        buffer.position(buffer.position() + count);
        return count;
    }

    @Override
    public int write(ByteBuffer src) {
        throw new NonWritableChannelException();
    }

    @Override
    public long position() throws IOException {
        checkOpen();
        return buffer.position();
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        checkOpen();
        // A position equal to the limit is allowed; the next read then returns -1. Because
        // newPosition is at most the int limit, the cast cannot overflow.
        if (newPosition < 0 || newPosition > buffer.limit()) {
            throw new IOException("position " + newPosition + " outside of 0.." + buffer.limit());
        }
        buffer.position((int) newPosition);
        return this;
    }

    @Override
    public long size() throws IOException {
        checkOpen();
        // The size is the limit, not the capacity, so bytes past the limit are never visible.
        return buffer.limit();
    }

    @Override
    public SeekableByteChannel truncate(long size) {
        throw new NonWritableChannelException();
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        open = false;
    }

    private void checkOpen() throws ClosedChannelException {
        if (!open) {
            throw new ClosedChannelException();
        }
    }
}
