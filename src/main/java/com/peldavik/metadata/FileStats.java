/*
 * Immutable pair of a file count and a total byte size; the constructor takes the count first,
 * then the size.
 */
package com.peldavik.metadata;

public class FileStats {
    private final long sizeInBytes;
    private final long fileCount;

    public FileStats(long fileCount, long sizeInBytes) {
        this.fileCount = fileCount;
        this.sizeInBytes = sizeInBytes;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public long getFileCount() {
        return fileCount;
    }
}
