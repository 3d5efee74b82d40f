package com.peldavik.foundation;

import java.util.zip.CRC32C;
import java.util.zip.Checksum;

/** CRC-32C (Castagnoli, as in iSCSI). */
class AlternateChecksum extends ChecksumStrategy {

    @Override
    Checksum newChecksum() {
        // A new instance per call, since a CRC32C keeps state across updates.
        return new CRC32C();
    }
}
