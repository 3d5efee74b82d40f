/*
 * An OutputStream that writes to an open file through JniClientAdapter at a file offset kept on
 * the client side. Each write first reserves its byte range with allocateOffset, then hands the
 * bytes and that start offset to the backend. seek only moves the offset used by the next
 * reservation. close releases the handle once and marks it -1. sync, close and the buffer and
 * byte-array writes are timed under their operation names.
 */
package com.peldavik.client;

import com.peldavik.metrics.MetricTimer;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.RPC;

import java.io.OutputStream;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public class WriteStream extends OutputStream implements SeekableWriter {

    /**
     * The flags argument is not stored; offset is the file position of the first write.
     */
    WriteStream(RPC.UserCredentials credentials, JniClientAdapter backend, long fileId, int flags,
            long offset)
    {
        this.backend = backend;
        this.credentials = credentials;
        this.offset = offset;
        this.fileId = fileId;
    }

    /**
     * Example: offset 100 and length 20 return 100 and leave 120. Synchronization gives concurrent
     * writers disjoint ranges.
     */
    private synchronized long allocateOffset(long length)
    {
        long oldOffset = offset;
        offset += length;
        return oldOffset;
    }

    @Override
    public void sync(boolean metaOnly)
    {
        final MetricTimer timer = ClientConfig.metrics.qualifiedTimer(FileOperation.FSYNC.toString());
        try {
            backend.fsync(fileId, metaOnly);
        } finally {
            timer.stop();
        }
    }

    @Override
    @SneakyThrows
    public void close()
    {
        final MetricTimer timer = ClientConfig.metrics.qualifiedTimer(FileOperation.CLOSE.toString());
        try {
            if (fileId != -1) {
                backend.close(credentials, fileId);
            }

            fileId = -1;
        } finally {
            timer.stop();
        }
    }

    @Override
    public void write(ReusableBuffer buffer)
    {
        long remaining = buffer.remaining();
        // An empty buffer returns before any timer or backend call.
        if (remaining <= 0) {
            return;
        }

        final MetricTimer timer = ClientConfig.metrics.qualifiedTimer(FileOperation.WRITE.toString());
        try {
            // The read-only view shares the bytes but has its own position, so the caller's buffer
            // is not moved. Exactly remaining bytes are reserved.
            backend.write(fileId, allocateOffset(remaining), buffer.getBuffer().asReadOnlyBuffer());
        } finally {
            timer.stop();
        }
    }

    @Override
    public void write(byte[] b)
    {
        final MetricTimer timer = ClientConfig.metrics.qualifiedTimer(FileOperation.WRITE.toString());
        try {
            backend.write(fileId, allocateOffset(b.length), ByteBuffer.wrap(b));
        } finally {
            timer.stop();
        }
    }

    @Override
    public synchronized void write(int b)
    {
        // The single byte is wrapped in a one-byte array; this path is not timed.
        byte[] buf = new byte[] {(byte) b};
        backend.write(fileId, allocateOffset(buf.length), ByteBuffer.wrap(buf));
    }

    @Override
    public synchronized void write(byte[] b, int off, int len)
    {
        // Example: with b.length 10, off 4 and len 6 passes, but len 7 throws.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        ByteBuffer bb = ByteBuffer.wrap(b);
        // Position and limit narrow the wrapper to b[off, off+len), matching the len bytes
        // reserved.
        bb.position(off);
        bb.limit(off + len);
        backend.write(fileId, allocateOffset(len), bb);
    }

    @Override
    public void seek(long newOffset)
    {
        // No backend call; the new offset takes effect at the next allocateOffset.
        offset = newOffset;
    }

    private final JniClientAdapter backend;
    private final RPC.UserCredentials credentials;
    private long offset;
    private long fileId;
}
