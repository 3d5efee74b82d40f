/*
 * Orders table locations by numeric index and then by key bytes compared unsigned, so they can
 * serve as keys of the registry's sorted map. A zero-length key compares equal to any key with the
 * same index, so an index-only key matches every key in that index.
 */
package com.peldavik.registry.database;

import org.bouncycastle.util.Arrays;

class TableKey implements Comparable {

    int index;
    private byte[] key;


    public TableKey(final int index) {
        this.index = index;
        this.key = new byte[0];
    }

    public TableKey(final int index, final byte[] key) {
        this.index = index;
        this.key = key;
    }

    public TableKey(final int index, final String key) {
        this.index = index;
        this.key = key.getBytes();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TableKey tableKey = (TableKey) o;
        if (index != tableKey.index) {
            return false;
        }
        return Arrays.compareUnsigned(key, tableKey.key) == 0;
    }

    @Override
    public int hashCode() {
        return key.hashCode() + index;
    }

    public int compareKeys(TableKey other) {
        if (index == other.index) {
            // Example: TableKey(5) compared with TableKey(5, "a:x") returns 0, while "a:x"
            // compared with "b:" in the same index compares bytes and is negative.
            if ((key.length == 0) || (other.key.length == 0)) {
                return 0;
            } else {
                return Arrays.compareUnsigned(key, other.key);
            }
        }
        return index - other.index;
    }

    @Override
    public int compareTo(Object o) {
        return compareKeys((TableKey)o);
    }
}
