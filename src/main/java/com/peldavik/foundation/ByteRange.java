package com.peldavik.foundation;

/**
 * Describes a range of bytes within a channel.
 */
public class ByteRange {
    /** Start position */
    public final int start;
    /** End position (exclusive) */
    public final int end;

    public ByteRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "[" + start + ".." + end + "]";
    }
}
