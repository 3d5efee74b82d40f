package com.peldavik.data.metadata;

import java.util.zip.CRC32C;

/**
 * The one-byte checksum of a block metadata entry (see {@link BlockState}): covers the version,
 * crc, flags and encoded length, so a torn or stale entry is recognized on reload.
 */
final class BlockChecksum {

    private BlockChecksum() {}

    static byte checksum(long version, int crc, byte flags, int encodedLength) {
        CRC32C checksum = new CRC32C();
        // The version goes in low byte first; update(int) uses only the low eight bits of each
        // shifted value, so exactly 8 bytes are fed.
        for (int shift = 0; shift < Long.SIZE; shift += Byte.SIZE) {
            checksum.update((int) (version >>> shift));
        }
        for (int shift = 0; shift < Integer.SIZE; shift += Byte.SIZE) {
            checksum.update(crc >>> shift);
        }
        checksum.update(flags);
        // Only the low two bytes of the length are covered, so lengths that differ by a multiple
        // of 65536 checksum alike.
        checksum.update(encodedLength);
        checksum.update(encodedLength >>> Byte.SIZE);
        // Only the lowest byte of the CRC-32C value is kept.
        return (byte) checksum.getValue();
    }
}
