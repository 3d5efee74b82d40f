/*
 * Supplies a new java.util.zip.CRC32 for each checksum the strategy computes.
 */
package com.peldavik.foundation;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

/** CRC-32 (as in zip). */
class DefaultChecksum extends ChecksumStrategy {

    @Override
    Checksum newChecksum() {
        return new CRC32();
    }
}
