/*
 * Wraps a byte array as an ordered key, compared with the default byte comparator.
 */
package com.peldavik.metadata;

import com.peldavik.database.kv.ByteComparators;

public class ByteArrayKey implements Comparable {

    /**
     * Held as given, not copied, so later changes to the caller's array change this key's order.
     */
    private final byte[] bytes;

    ByteArrayKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public int compareKeys(ByteArrayKey other) {
        return ByteComparators.DEFAULT.compare(bytes, other.bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int compareTo(Object o) {
        // Comparing with anything other than a ByteArrayKey throws ClassCastException from this
        // cast.
        return compareKeys((ByteArrayKey) o);
    }

}
