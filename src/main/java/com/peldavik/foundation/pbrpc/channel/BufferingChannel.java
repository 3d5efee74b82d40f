package com.peldavik.foundation.pbrpc.channel;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * Enables buffered reads on nio {@link SocketChannel}s. This class allocates a
 * buffer and can consume more bytes than are requested; the surplus is kept
 * for the following reads.
 *
 * The extra read buffer is only allocated for reads smaller
 * than {@link #readBufferSize}. Larger reads go directly to the channel.
 */
public class BufferingChannel extends SocketChannelWrapper {

    private static final IntegerConstant readBufferSize;

    private ReusableBuffer readBuffer;

    static {
        readBufferSize = new IntegerConstant("rpc.channel.readBufferSize", 100);
    }

    public BufferingChannel(final SocketChannel channel) {
        super(channel);
    }

    @Override
    public void close() throws IOException {
        super.close();
        BufferPool.free(readBuffer);
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        // A single destination keeps the buffered and unbuffered paths identical; the long result
        // is narrowed back to the int the channel contract expects.
        return (int)readBuffers(new ByteBuffer[]{dst});
    }

    @Override
    public long readBuffers(final ByteBuffer[] dst) throws IOException {
        // Exhaust buffer first
        int n = BufferTransfer.transferToBuffers(dst, readBuffer);
        // A drained pool buffer is returned at once, so a non-null readBuffer always holds unread
        // bytes and hasBufferedData stays accurate.
        if (readBuffer != null && !readBuffer.hasRemaining()) {
            BufferPool.free(readBuffer);
            readBuffer = null;
        }
        // Callers only see the destination array as full once its last buffer is full, so surplus
        // from the buffer satisfies the read without touching the channel.
        if (!BufferTransfer.lastHasRemaining(dst)) {
            return n;
        }
        // Destination still has room, read from the channel
        assert readBuffer == null : readBuffer + " " + Arrays.toString(dst);
        // Small reads pull up to readBufferSize bytes (default 100) in one system call and keep
        // the surplus; larger reads skip the copy and go straight to the channel.
        if (BufferTransfer.totalRemaining(dst) < readBufferSize.get()) {
            readBuffer = BufferPool.allocate(readBufferSize.get());
            final int r = super.read(readBuffer.getBuffer());
            if (r < 0) {
                // Channel is closed
                BufferPool.free(readBuffer);
                readBuffer = null;
                // End of stream is reported only when nothing was delivered from the buffer,
                // otherwise the buffered bytes are returned first and -1 comes on the next call.
                return n == 0 ? r : n;
            }
            readBuffer.flip();
            n += BufferTransfer.transferToBuffers(dst, readBuffer);
            if (!readBuffer.hasRemaining()) {
                // Next transfer would also return 0
                BufferPool.free(readBuffer);
                readBuffer = null;
            }
        } else {
            // The direct path also records partialRead in the parent, which the buffered path
            // never updates.
            return n + super.readBuffers(dst);
        }
        return n;
    }

    @Override
    public boolean hasBufferedData() {
        return readBuffer != null;
    }

}
