package com.peldavik.b.f.replica;

import com.peldavik.b.f.log.InvalidEntryException;
import com.peldavik.b.f.log.LogEntry;
import com.peldavik.db.replication.ReplicaFactory;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.replication.log.LogSequenceNumber;
import lombok.SneakyThrows;

import java.io.IOException;

/**
 * Reads the log entries of one log file in order, from its start or from a given offset, and
 * optionally only up to (excluding) a given LSN. An entry returned by {@link #nextEntry()} is valid
 * until the next entry is read.
 */
public class LogReader implements AutoCloseable {
    private final LogFileReader reader;
    private final String path;
    private final String deviceId;
    private final ReplicaFactory entryCatalog;
    /** Entries at or after this LSN are not returned; null for no limit. */
    private final LogSequenceNumber toExclusive;

    /** The frame of the next entry, once hasNext() has looked at it. */
    private ReusableBuffer nextFrame;
    /** File offset of the next entry to read. */
    private long offset;

    public LogReader(String path, String deviceId, ReplicaFactory entryCatalog) {
        this(path, 0L, null, deviceId, entryCatalog);
    }

    public LogReader(String path, long offset, String deviceId, ReplicaFactory entryCatalog) {
        this(path, offset, null, deviceId, entryCatalog);
    }

    public LogReader(String path, LogSequenceNumber toExclusive, String deviceId, ReplicaFactory entryCatalog) {
        this(path, 0L, toExclusive, deviceId, entryCatalog);
    }

    private LogReader(String path, long offset, LogSequenceNumber toExclusive, String deviceId,
            ReplicaFactory entryCatalog) {
        this.path = path;
        this.offset = offset;
        this.toExclusive = toExclusive;
        this.deviceId = deviceId;
        this.entryCatalog = entryCatalog;
        // The buffer takes the largest frame, so every entry fits into one refill.
        this.reader = new LogFileReader(path, offset, LogEntry.MAX_FRAME_SIZE);
    }

    /**
     * Whether another entry follows (before the LSN limit). A damaged frame header is thrown as
     * {@link InvalidEntryException}.
     */
    @SneakyThrows
    public boolean hasNext() {
        if (nextFrame == null) {
            // A null frame means the file has nothing more to read. @SneakyThrows lets the checked
            // InvalidEntryException out of hasNext() undeclared.
            nextFrame = reader.readNextEntry();
            if (nextFrame == null) {
                return false;
            }
        }
        // The frame is kept once the limit is reached, so later calls answer false without reading
        // on; close() frees it.
        if (toExclusive != null
                && LogEntry.readLsn(nextFrame, nextFrame.position()).compareWith(toExclusive) >= 0) {
            return false;
        }
        return true;
    }

    /** Reads the next entry; its file offset was {@link #getOffset()} before the call. */
    public LogEntry nextEntry() throws InvalidEntryException, ErrorResponseException {
        if (!hasNext()) {
            // Reached at the end of the file or at the LSN limit.
            throw new InvalidEntryException("no further log entry in " + path + " at offset " + offset);
        }
        ReusableBuffer frame = nextFrame;
        nextFrame = null;
        try {
            LogEntry entry = LogEntry.deserialize(frame, frame.position(), entryCatalog);
            // Moved only after deserialization succeeds, so after an InvalidEntryException it
            // still points at the damaged entry.
            offset = reader.getFilePosition();
            return entry;
        } finally {
            // the entry holds its own view of the frame
            BufferPool.free(frame);
        }
    }

    /** The file offset of the next entry, i.e. the end of the last entry read. */
    public long getOffset() {
        return offset;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        // A frame looked at by hasNext() but never returned is freed here.
        if (nextFrame != null) {
            BufferPool.free(nextFrame);
            nextFrame = null;
        }
        reader.close();
    }

    @Override
    public String toString() {
        return "(d:" + deviceId + ") " + path + "@" + offset;
    }
}
