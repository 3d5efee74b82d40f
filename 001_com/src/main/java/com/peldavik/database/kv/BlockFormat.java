package com.peldavik.database.kv;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The key order of an index (signed or unsigned bytes, see {@link ByteComparators}) and the key
 * ranges derived from it.
 */
public class BlockFormat implements Comparator<byte[]> {

    private final Comparator<byte[]> order;
    /** The largest byte in this order: a prefix ending in it has no successor at that position. */
    private final byte maxByte;

    BlockFormat(Comparator<byte[]> order, byte maxByte) {
        this.order = order;
        this.maxByte = maxByte;
    }

    @Override
    public int compare(byte[] left, byte[] right) {
        return order.compare(left, right);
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
        if (prefix == null || prefix.length == 0) {
            return new byte[][] { null, null };
        }
        int last = prefix.length - 1;
        while (last >= 0 && prefix[last] == maxByte) {
            last--;
        }
        if (last < 0) {
            return new byte[][] { prefix, null };
        }
        byte[] end = Arrays.copyOf(prefix, last + 1);
        end[last]++;
        return new byte[][] { prefix, end };
    }
}
