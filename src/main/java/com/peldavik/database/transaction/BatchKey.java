package com.peldavik.database.transaction;

import com.peldavik.database.kv.ByteComparators;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Key of an entry in a batch: an index id and the key bytes, ordered by index and then by the
 * key bytes.
 *
 */
public class BatchKey implements Comparable {
    /**
     * Orders key bytes lexicographically after the index comparison.
     */
    private static final Comparator COMPARATOR = ByteComparators.LEXICOGRAPHIC;
    
    private final int index;
    private final byte[] keyBytes;
    /**
     * Cached because the key bytes are used as a map and set key many times; the bytes must not be
     * changed after construction.
     */
    private final int hash;

    public BatchKey(int index, byte[] keyBytes) {
        this.index = index;
        this.keyBytes = keyBytes;
        this.hash = computeHash();
    }

    public int getIndex() {
        return index;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    private int computeHash() {
        final int prime = 31;
        int result = 1;
        // Combines the index and the array contents, e.g. index 2 with bytes of hash h gives 31 *
        // (31 + 2) + h.
        result = prime * result + index;
        result = prime * result + Arrays.hashCode(keyBytes);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        assert obj instanceof BatchKey : "wrong object type: " + obj.getClass();
        BatchKey other = (BatchKey) obj;
        // Equal keys have equal hashes, so a different hash rules out a match cheaply before the
        // arrays are compared. The index itself is not compared here.
        if (hash != other.hash) {
            return false;
        }
        return Arrays.equals(keyBytes, other.keyBytes);
    }

    /**
     * @param other the Batch key to compare with.
     * @return the comparison of this key with the specified one.
     */
    public int compareKeys(BatchKey other) {
        if (index != other.index) {
            // Subtracting the indexes can overflow for ids far apart in sign; the result is only
            // right while the difference fits in an int.
            return index - other.index;
        }
        return COMPARATOR.compare(keyBytes, other.keyBytes);
    }

    @Override
    public String toString() {
        return index + "/" + Arrays.toString(keyBytes);
    }

    @Override
    public int compareTo(Object o) {
        return compareKeys((BatchKey) o);
    }
}
