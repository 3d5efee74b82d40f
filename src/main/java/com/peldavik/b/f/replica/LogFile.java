package com.peldavik.b.f.replica;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.metrics.Counter;
import com.peldavik.proto.RPC;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * An open transaction log file (epoch.sequence.dbl) of one database: serialized log entry frames
 * are appended at its end and forced to disk with each write.
 */
public class LogFile {
    private final File file;
    private final RandomAccessFile raf;
    private final FileChannel channel;
    /** The current log size gauge of the database. */
    private final Counter sizeGauge;
    private long size;
    /**
     * Volatile so isClosed() can read it without taking the lock.
     */
    private volatile boolean closed;

    private LogFile(File file, RandomAccessFile raf, Counter sizeGauge) throws IOException {
        this.file = file;
        this.raf = raf;
        this.channel = raf.getChannel();
        this.sizeGauge = sizeGauge;
        // Appends go after the existing content: size starts at the current file length, and the
        // channel is placed there.
        this.size = channel.size();
        channel.position(size);
        // The gauge is set, not added to, so on open it shows this file's length.
        sizeGauge.set(size);
    }

    /** Opens (and creates if missing) the log file for appending. */
    public static LogFile open(File file, Counter sizeGauge) throws ErrorResponseException {
        RandomAccessFile raf = null;
        try {
            // "rw" creates a missing file and keeps the content of an existing one.
            raf = new RandomAccessFile(file, "rw");
            return new LogFile(file, raf, sizeGauge);
        } catch (IOException e) {
            // raf is non-null only if the constructor failed, so its descriptor is released before
            // the error is thrown.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                    // already failing
                }
            }
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "could not open log file %s: %s", file.getAbsolutePath(), e.getMessage());
        }
    }

    public File getFile() {
        return file;
    }

    public synchronized long getSize() {
        return size;
    }

    /**
     * Appends the buffers (from their position to their limit) at the end of the file and forces
     * them to disk.
     * @return the number of bytes written
     */
    public synchronized long write(List buffers) throws ErrorResponseException {
        checkOpen();
        ByteBuffer[] data = new ByteBuffer[buffers.size()];
        long total = 0;
        for (int i = 0; i < data.length; i++) {
            // duplicate() gives each buffer its own position and limit, so writing leaves the
            // caller's buffers unmoved; the bytes are shared.
            data[i] = ((ReusableBuffer) buffers.get(i)).getBuffer().duplicate();
            total += data[i].remaining();
        }
        try {
            // Writes always start at the tracked end, wherever the channel position was left.
            channel.position(size);
            long written = 0;
            // A gathering write may take only part of the bytes, so it is repeated until all are
            // out; an empty list writes nothing.
            while (written < total) {
                written += channel.write(data);
            }
            // size and the gauge change only after the force succeeds; force(false) need not sync
            // file metadata.
            channel.force(false);
            size += written;
            sizeGauge.add(written);
            return written;
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "could not write to log file %s: %s", file.getAbsolutePath(), e.getMessage());
        }
    }

    /** Cuts the file off at the given length. */
    public synchronized void truncate(long length) throws ErrorResponseException {
        checkOpen();
        try {
            channel.truncate(length);
            // force(true) also syncs metadata, so the new length reaches the disk.
            channel.force(true);
            // Read back from the channel: truncating to a length past the end leaves the file as
            // it was.
            size = channel.size();
            sizeGauge.set(size);
        } catch (IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR,
                    "could not truncate log file %s: %s", file.getAbsolutePath(), e.getMessage());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        // Marked closed before the file is closed, so later writes and truncates fail in checkOpen
        // even if close throws.
        closed = true;
        try {
            raf.close();
        } catch (IOException e) {
            // nothing more to do for a file that is being closed
        }
    }

    private void checkOpen() throws ErrorResponseException {
        if (closed) {
            throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, "log file %s is closed", file.getAbsolutePath());
        }
    }

    @Override
    public String toString() {
        return file.getAbsolutePath() + " (" + size + " bytes" + (closed ? ", closed" : "") + ")";
    }
}
