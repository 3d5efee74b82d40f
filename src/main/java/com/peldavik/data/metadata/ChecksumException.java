/*
 * Reports a block of an object whose on-disk data does not match its stored checksum. It keeps the
 * object number, object version, block number and both checksums so the caller can act on the
 * exact block. All fields are fixed at construction and only read afterwards.
 */
package com.peldavik.data.metadata;

import java.io.IOException;

/** A block of an object read from disk does not match its stored checksum. */
public class ChecksumException extends IOException {

    private final long objectNumber;
    private final long objectVersion;
    private final int blockNumber;
    private final long expectedChecksum;
    private final long actualChecksum;

    /**
     * The message becomes the IOException detail message; the numbers are kept in fields and are
     * not added to it.
     */
    public ChecksumException(String message, long objectNumber, long objectVersion, int blockNumber,
            long expectedChecksum, long actualChecksum) {
        super(message);
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
        this.blockNumber = blockNumber;
        this.expectedChecksum = expectedChecksum;
        this.actualChecksum = actualChecksum;
    }

    public long getObjectNumber() {
        return objectNumber;
    }

    public long getObjectVersion() {
        return objectVersion;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public long getExpectedChecksum() {
        return expectedChecksum;
    }

    public long getActualChecksum() {
        return actualChecksum;
    }
}
