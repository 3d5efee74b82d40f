package com.peldavik.database.kv;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The key order of an index, keys compared byte by byte as signed or as unsigned values (see
 * {@link ByteComparators}), on arrays and on keys still in a checkpoint block, and the key ranges
 * derived from it.
 */
public class BlockFormat implements java.util.Comparator<byte[]> {

    private final boolean unsigned;

    BlockFormat(boolean unsigned) {
        this.unsigned = unsigned;
    }

    private int value(byte b) {
        // Masking maps bytes to 0..255, so 0x80 sorts after 0x7f. Signed, it is -128 and sorts
        // first.
        return unsigned ? b & 0xff : b;
    }

    @Override
    public int compare(byte[] left, byte[] right) {
        int common = Math.min(left.length, right.length);
        for (int i = 0; i < common; i++) {
            // Both values lie within -128..255, so the difference cannot overflow.
            int diff = value(left[i]) - value(right[i]);
            if (diff != 0) {
                return diff;
            }
        }
        // When the common part is equal, the shorter key sorts first.
        return left.length - right.length;
    }

    /** Compares a key held in a block buffer with a key array. */
    public int compare(ByteBufferSlice left, byte[] right) {
        ByteBuffer buffer = left.getBuffer();
        int start = left.getStartOffset();
        int length = left.getLength();
        int common = Math.min(length, right.length);
        for (int i = 0; i < common; i++) {
            // Absolute gets leave the buffer's position unchanged, so the same slice can be
            // compared again.
            int diff = value(buffer.get(start + i)) - value(right[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return length - right.length;
    }

    /** The bounds of a scan from fromKey: { fromKey (inclusive), end (exclusive, null = open) }. */
    public byte[][] splitBounds(byte[] fromKey) {
        return new byte[][] { fromKey, null };
    }

    /**
     * The range of all keys starting with prefix: { prefix (inclusive), the first key after all of
     * them (exclusive, null when there is none) }.
     */
    public byte[][] prefixRange(byte[] prefix) {
        // A null or empty prefix matches every key, so both bounds are open.
        if (prefix == null || prefix.length == 0) {
            return new byte[][] { null, null };
        }
        byte maxByte = unsigned ? (byte) 0xff : Byte.MAX_VALUE;
        int last = prefix.length - 1;
        // A trailing byte at the maximum cannot be raised. Drop it and raise the one before:
        // unsigned, {0x01, 0xff} gives end {0x02}.
        while (last >= 0 && prefix[last] == maxByte) {
            last--;
        }
        // Every byte is at the maximum, so no key lies after the whole range and the end stays
        // open.
        if (last < 0) {
            return new byte[][] { prefix, null };
        }
        byte[] end = Arrays.copyOf(prefix, last + 1);
        // This cannot wrap, because end[last] is below the maximum.
        end[last]++;
        return new byte[][] { prefix, end };
    }
}
