package com.peldavik.rpc.admission;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;

/**
 * Receive state of a connection: a 12 byte header buffer and the
 * buffers of the message currently being received.
 */
class ReceiveBuffers {

    /**
     * Reusable header buffer for incoming requests.
     */
    private final ByteBuffer headerBuffer;

    /**
     * buffers which are currently received.
     */
    private ReusableBuffer[] buffers;

    /**
     * NIO buffer instances for the ReceiveBuffers
     */
    private ByteBuffer[] nioBuffers;

    /**
     * Total size of the rpc message within the frame.
     */
    private int totalLength;

    /**
     * timestamp obtained from System.nanoTime()
     */
    private long traceStartNanos;

    private boolean released;

    public ReceiveBuffers() {
        // Fixed 12-byte buffer for the frame header of each incoming message; reset clears it for
        // the next message.
        this.headerBuffer = ByteBuffer.allocate(12);
    }

    boolean isReleased() {
        return released;
    }

    void markReleased() {
        released = true;
    }

    /**
     * Return the receive buffers to the pool.
     */
    public void release() {
        // Buffers go back to the pool only once; nulling them makes a second release do nothing.
        if (buffers != null) {
            for (ReusableBuffer b : buffers) {
                BufferPool.free(b);
            }
            buffers = null;
        }
    }

    void markTraceStart() {
        this.traceStartNanos = System.nanoTime();
    }

    long getTraceStartNanos() {
        return traceStartNanos;
    }

    int getTotalLength() {
        return totalLength;
    }

    ByteBuffer getHeaderBuffer() {
        return headerBuffer;
    }

    ReusableBuffer[] getBuffers() {
        return buffers;
    }

    ByteBuffer[] getNioBuffers() {
        return nioBuffers;
    }

    void setBuffers(ReusableBuffer[] buffers, int totalLength) {
        assert buffers != null;
        this.totalLength = totalLength;
        this.buffers = buffers;
        // Keeps NIO views that match the pooled buffers one to one, so a scattering read fills
        // both at once.
        this.nioBuffers = new ByteBuffer[buffers.length];
        for (int i = 0; i < buffers.length; i++) {
            this.nioBuffers[i] = buffers[i].getBuffer();
        }
    }

    ReusableBuffer[] flipBuffers() {
        // Only the first two buffers are flipped, and each must already be completely filled
        // before it is handed on for parsing.
        assert buffers[0].remaining() == 0;
        buffers[0].flip();
        if (buffers.length > 1) {
            assert buffers[1].remaining() == 0;
            buffers[1].flip();
        }
        return buffers;
    }

    /**
     * Drops the buffer reference without freeing it; ownership must have passed on, or release
     * must come first.
     */
    void reset() {
        released = false;
        headerBuffer.clear();
        buffers = null;
    }

}
