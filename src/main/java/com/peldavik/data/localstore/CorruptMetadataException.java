/*
 * Thrown when an object's stored metadata fails its checksum. It carries the expected checksum and
 * the actual one as longs, for callers to report.
 */
package com.peldavik.data.localstore;

import java.io.IOException;

/** The stored metadata of an object does not match its checksum. */
public class CorruptMetadataException extends IOException {

    private final long expectedChecksum;
    private final long actualChecksum;

    public CorruptMetadataException(String message, long expectedChecksum, long actualChecksum) {
        super(message);
        this.expectedChecksum = expectedChecksum;
        this.actualChecksum = actualChecksum;
    }

    public long getExpectedChecksum() {
        return expectedChecksum;
    }

    public long getActualChecksum() {
        return actualChecksum;
    }
}
