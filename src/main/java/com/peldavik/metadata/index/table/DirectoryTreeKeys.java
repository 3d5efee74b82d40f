package com.peldavik.metadata.index.table;

import com.google.common.primitives.Longs;
import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;

/**
 * Keys of the directory tree index: the parent directory id as 8 big-endian bytes followed by the
 * file name, so the entries of one directory are adjacent and ordered by name. The root directory
 * entry has parent id 0 and the volume name as its name.
 */
public final class DirectoryTreeKeys {

    private DirectoryTreeKeys() {
    }

    public static byte[] toKey(long parentId, ByteString fileName) {
        // Example: parent 5 and name "a" give 9 bytes, 00 00 00 00 00 00 00 05 followed by 0x61.
        byte[] key = new byte[Longs.BYTES + fileName.size()];
        ByteBuffer.wrap(key).putLong(parentId);
        fileName.copyTo(key, Longs.BYTES);
        return key;
    }

    public static long parentIdOf(byte[] key) {
        // Reads the first 8 bytes; a shorter key throws IllegalArgumentException.
        return Longs.fromByteArray(key);
    }

    public static ByteString nameOf(byte[] key) {
        // The bytes after the 8-byte prefix; a key of exactly 8 bytes gives an empty name.
        return ByteString.copyFrom(key, Longs.BYTES, key.length - Longs.BYTES);
    }

    /** A readable form of the key, "parentId/name". */
    public static String decodeKey(byte[] key) {
        return parentIdOf(key) + "/" + nameOf(key).toStringUtf8();
    }

    /** Fails unless the key is a key of an entry in the directory with the given id (or null: none). */
    public static void checkKey(long parentId, byte[] key) {
        // A null key passes. A short key is reported by its length, since decoding it would throw.
        if (key != null && (key.length < Longs.BYTES || parentIdOf(key) != parentId)) {
            throw new IllegalArgumentException("Key " + (key.length < Longs.BYTES ? "of length " + key.length
                    : decodeKey(key)) + " is not in directory " + parentId);
        }
    }
}
