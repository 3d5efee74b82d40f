package com.peldavik.foundation;

/**
 * Describes a range of bytes within a channel.
 */
public class ByteRange {
    /** Start position */
    public final int start;
    /** End position (exclusive) */
    public final int end;

    public ByteRange(int start0, int end0) {
        this.start = start0;
        this.end = end0;
    }

    @Override
    public String toString() {
        return "[" + start + ".." + end + "]";
    }
}
