/*
 * Decompresses a gzip file into memory, keeping only recent blocks once the global log read limit
 * is reached, then optionally filters lines and cuts the result to the caller's limit. The
 * constructor opens both streams, readAll drains them in one pass, and close releases them.
 */
package com.peldavik.statusserver;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.sink.Level;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

/**
 * Streaming reader for gzip files.
 */
public class GzipFileReader implements AutoCloseable {
    /**
     * 1MB
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    private FileInputStream file;
    private GZIPInputStream gzip;
    private ByteArrayOutputStream buffer;
    private int limit;
    private Level filter;
    private String filterName;

    public GzipFileReader (String file, int limit, Level filter, String filterName) throws IOException {
        this.limit = limit;
        this.filter = filter;
        this.filterName = filterName;

        this.file = new FileInputStream(file);
        this.gzip = new GZIPInputStream(this.file);

        this.buffer = new ByteArrayOutputStream();
    }

    @Override
    public void close() {
        if (this.file != null) {
            // Errors are swallowed so close never throws.
            try { this.file.close(); } catch (Exception e) {}
        }
        if (this.gzip != null) {
            try { this.gzip.close(); } catch (Exception e) {}
        }
    }

    public ReadResult read() {
        return readAll();
    }

    @SneakyThrows
    ReadResult readAll() {
        if (this.gzip == null || this.buffer == null) {
            return new ReadResult(0, new byte[0]);
        }
        int count = 0;
        byte[] data = new byte[BUFFER_SIZE];
        byte[] tail = new byte[0];
        while ((count = this.gzip.read(data)) > 0) {
            this.buffer.write(data, 0, count);
            // Reaching the limit moves the buffer into tail and restarts it; e.g. with a 3 MB
            // limit, full 1 MB reads and 7 MB of data, bytes 3 to 6 MB end up in tail and the last
            // 1 MB stays in the buffer.
            if (this.buffer.size() >= LogReadSettings.logReadLimit) {
                tail = this.buffer.toByteArray();
                this.buffer.reset();
            }
        }
        byte[] b = ByteUtils.concat(tail, this.buffer.toByteArray());
        this.buffer.reset();

        // Limit the result to the read limit.
        b = ByteUtils.resize(b, b.length, (int) LogReadSettings.logReadLimit);
        // Taken before filtering and the caller's limit, so it can exceed the length of the
        // returned data.
        int uncompressedSize = b.length;

        // Filtering runs if either a level or a non-empty name is set.
        if (this.filter != null || !Strings.isNullOrEmpty(this.filterName)) {
            b = ByteUtils.tailLines(b, this.limit, this.filter, this.filterName, this.buffer);
        }
        b = ByteUtils.resize(b, b.length, this.limit);
        return new ReadResult(uncompressedSize, b);
    }

}
