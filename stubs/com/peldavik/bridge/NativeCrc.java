package com.peldavik.bridge;

import java.nio.ByteBuffer;
import java.util.zip.CRC32C;

/**
 * Stand-in for the native library's CRC32C (iSCSI) routines (see {@link Bridge}), computed with
 * java.util.zip.CRC32C. The members keep the native names the callers use.
 */
public final class NativeCrc {

    private static final byte[] ZEROS = new byte[4096];

    private NativeCrc() {
    }

    /** CRC32C of the remaining bytes of the buffer; the buffer's position is left as it is. */
    public static int crc32c(ByteBuffer data) {
        CRC32C crc = new CRC32C();
        crc.update(data.duplicate());
        return (int) crc.getValue();
    }

    /** CRC32C of the remaining bytes of the buffer; the buffer's position is left as it is. */
    public static int compute(ByteBuffer data) {
        return crc32c(data);
    }

    /** Continues the CRC32C crc over the remaining bytes of the buffer, consuming them. */
    public static int update(int crc, ByteBuffer data) {
        return resume(crc, data);
    }

    /** Continues the CRC32C crc over the remaining bytes of the buffer, consuming them. */
    public static int a(int crc, ByteBuffer data) {
        return resume(crc, data);
    }

    /** CRC32C of length bytes of the buffer from offset. */
    public static int a(ByteBuffer buffer, int offset, int length) {
        ByteBuffer range = buffer.duplicate();
        range.limit(offset + length).position(offset);
        return crc32c(range);
    }

    /**
     * CRC32C of block slot number slot of the buffer (its data starts slot * blockSize bytes after
     * the buffer's position): min(length, blockSize) bytes, the part beyond the buffer's limit
     * counted as zeros.
     */
    public static int a(int slot, int length, int blockSize, ByteBuffer buffer) {
        int offset = buffer.position() + slot * blockSize;
        int blockLength = Math.min(length, blockSize);
        int available = Math.max(0, Math.min(blockLength, buffer.limit() - offset));
        CRC32C crc = new CRC32C();
        if (available > 0) {
            ByteBuffer range = buffer.duplicate();
            range.limit(offset + available).position(offset);
            crc.update(range);
        }
        for (int zeros = blockLength - available; zeros > 0; zeros -= ZEROS.length) {
            crc.update(ZEROS, 0, Math.min(zeros, ZEROS.length));
        }
        return (int) crc.getValue();
    }

    /**
     * CRC32C continued from a previous value: the standard CRC is pre- and post-inverted, so the
     * running register is the inverted previous result.
     */
    private static int resume(int crc, ByteBuffer data) {
        int register = ~crc;
        while (data.hasRemaining()) {
            register ^= data.get() & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                register = (register >>> 1) ^ (0x82F63B78 & -(register & 1));
            }
        }
        return ~register;
    }
}
