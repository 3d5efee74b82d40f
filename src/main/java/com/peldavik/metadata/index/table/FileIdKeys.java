package com.peldavik.metadata.index.table;

import com.google.common.primitives.Longs;

/**
 * Keys of the file id index: the file id as 8 big-endian bytes (the dump tools read them back with
 * Longs.fromByteArray).
 */
public final class FileIdKeys {

    private FileIdKeys() {
    }

    public static byte[] toKey(long fileId) {
        // Always 8 bytes; fromKey reads back exactly these.
        return Longs.toByteArray(fileId);
    }

    public static long fromKey(byte[] key) {
        // A key shorter than 8 bytes throws IllegalArgumentException.
        return Longs.fromByteArray(key);
    }
}
