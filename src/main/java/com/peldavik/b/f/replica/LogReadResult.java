package com.peldavik.b.f.replica;

import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.DBREPLICATION;
import com.peldavik.replication.log.LogSequenceNumber;

/**
 * One chunk read from a database's log files: the bytes read (whole entries when asked for), the
 * LSN of the last entry in it, and the position where the next read continues (null when the
 * read reached the end of the log). The reader owns the buffer and releases it with
 * {@link #close()}.
 */
public class LogReadResult implements AutoCloseable {
    private ReusableBuffer buffer;
    private final LogSequenceNumber lastLsn;
    private final DBREPLICATION.LogPosition logPosition;

    /** An empty result: nothing was read and nothing follows. */
    public LogReadResult() {
        // With a null position the caller sees that the log ends here; with a null buffer close()
        // frees nothing.
        this(null, null, null);
    }

    public LogReadResult(ReusableBuffer buffer, LogSequenceNumber lastLsn, DBREPLICATION.LogPosition logPosition) {
        this.buffer = buffer;
        this.lastLsn = lastLsn;
        this.logPosition = logPosition;
    }

    /** The bytes read, or null. */
    public ReusableBuffer getBuffer() {
        return buffer;
    }

    /** Where the next read continues, or null if the log ends here. */
    public DBREPLICATION.LogPosition getLogPosition() {
        return logPosition;
    }

    @Override
    public void close() {
        if (buffer != null) {
            BufferPool.free(buffer);
            // Cleared after freeing, so a second close() does not hand the buffer back to the pool
            // again.
            buffer = null;
        }
    }

    @Override
    public String toString() {
        return "log chunk up to " + lastLsn + (logPosition != null ? ", next " + logPosition.getHandle()
                + ":" + logPosition.getOffset() : "");
    }
}
