/*
 * Keeps one CRC32 per file path, created by startChecksum or lazily by updateChecksum, and folds
 * them into one int on the first computeChecksum call. After that the result is cached, and
 * assertions guard against further updates.
 */
package com.peldavik.checkpoint;

import com.google.common.collect.Maps;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Checksum implementation, using a map to store results per file path.
 */

class MapChecksum extends Checksum {
    private final Map checksums = Maps.newHashMap();
    private boolean calculated = false;
    private int result = 0;

    @Override
    public CRC32 startChecksum(String path) {
        assert !calculated : "The result has already been calculated.";

        assert !checksums.containsKey(path);
        CRC32 checksum = new CRC32();
        checksums.put(path, checksum);

        return checksum;
    }

    @Override
    public void updateChecksum(String path, ReusableBuffer buffer) {
        assert !calculated : "The result has already been calculated.";

        CRC32 checksum = (CRC32) checksums.get(path);

        if (checksum == null) {
            checksum = new CRC32();
            checksums.put(path, checksum);
        }

        checksum.update(buffer.getBuffer());
    }

    @Override
    public int computeChecksum() {
        if (!calculated) {
            for (Map.Entry entry : (Set<Map.Entry>) checksums.entrySet()) {
                // getValue returns a long in 0..2^32-1, and the compound += narrows it to int, so
                // the total wraps modulo 2^32. Addition order does not matter, so iteration order
                // of the hash map has no effect on the result.
                result += ((CRC32) entry.getValue()).getValue();
            }

            calculated = true;
        }

        return result;
    }
}
