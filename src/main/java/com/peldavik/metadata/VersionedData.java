/*
 * Pairs a version number with a byte array, both fixed at construction.
 */
package com.peldavik.metadata;

/**
 * Data together with its version.
 */
public class VersionedData {
    private final int version;
    private final byte[] data;

    VersionedData(int version, byte[] data) {
        this.version = version;
        this.data = data;
    }

    public boolean isEmpty() {
        // Null and zero-length data both count as empty; the version is not considered.
        return data == null || data.length == 0;
    }

    public int getVersion() {
        return version;
    }

    public byte[] getData() {
        return data;
    }
}
