package com.peldavik.common.policies;

/**
 * Size category of a predefined file structure: small blocks (4 KiB) for small files and random
 * access, large blocks (64 KiB) for large sequential files, as the web console offers them.
 */
public enum SegmentSize {
    /**
     * Sizes are in bytes: 4 * 1024 = 4096, 64 * 1024 = 65536.
     */
    SMALL(4 * 1024),
    LARGE(64 * 1024);

    private final int blockSizeBytes;

    SegmentSize(int blockSizeBytes) {
        this.blockSizeBytes = blockSizeBytes;
    }

    public int getBlockSizeBytes() {
        return blockSizeBytes;
    }
}
