package com.peldavik.foundation;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.CRC32;

/** CRC-32 (java.util.zip) of buffer contents; positions and limits of the buffers stay. */
public final class Checksums {

    /**
     * Shared, never written; zeros are fed from it in chunks of at most 8192 bytes.
     */
    private static final byte[] ZEROS = new byte[8192];

    private Checksums() {}

    /** CRC-32 of the bytes from position to limit. */
    public static int crcOf(ByteBuffer data) {
        CRC32 crc = new CRC32();
        // Duplicated so the caller's position is not moved to the limit.
        crc.update(data.duplicate());
        return (int) crc.getValue();
    }

    /** CRC-32 of the bytes from position to limit. */
    public static int crcOf(ReusableBuffer data) {
        return crcOf(data.getBuffer());
    }

    /** CRC-32 over the bytes from position to limit of each buffer, in order. */
    public static int crcOfBuffers(List buffers) {
        CRC32 crc = new CRC32();
        for (Object buffer : buffers) {
            // Each element must be a ReusableBuffer, or the cast throws.
            crc.update(((ReusableBuffer) buffer).getBuffer().duplicate());
        }
        return (int) crc.getValue();
    }

    /** CRC-32 of length bytes from offset on. */
    public static int crc32(ReusableBuffer buffer, int offset, int length) {
        CRC32 crc = new CRC32();
        update(crc, buffer, offset, length);
        return (int) crc.getValue();
    }

    /**
     * CRC-32 of a block of length bytes (at most blockSize) that starts at offset in the buffer;
     * bytes past the buffer's limit (the sparse end of an object) count as zeros.
     */
    public static int crc32OfBlock(int offset, int length, int blockSize, ReusableBuffer buffer) {
        int blockLength = Math.min(length, blockSize);
        // Clamped at 0 when offset is at or past the limit. Example: length 10000, blockSize 8192,
        // limit - offset 5000 gives blockLength 8192, 5000 bytes read and 3192 zeros.
        int available = Math.max(0, Math.min(blockLength, buffer.limit() - offset));
        CRC32 crc = new CRC32();
        if (available > 0) {
            update(crc, buffer, offset, available);
        }
        for (int zeros = blockLength - available; zeros > 0; zeros -= ZEROS.length) {
            crc.update(ZEROS, 0, Math.min(zeros, ZEROS.length));
        }
        return (int) crc.getValue();
    }

    private static void update(CRC32 crc, ReusableBuffer buffer, int offset, int length) {
        ByteBuffer range = buffer.getBuffer().duplicate();
        // Limit is set before position so that position never exceeds the limit in between.
        range.limit(offset + length).position(offset);
        crc.update(range);
    }
}
