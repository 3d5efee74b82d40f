/*
 * Copies bytes from one source buffer into an array of destination buffers, filling them in order.
 * Each copy moves only as many bytes as both sides have remaining, so nothing overflows. The
 * counts and remaining-space checks tell a caller how far a scattering read got.
 */
package com.peldavik.foundation.pbrpc.channel;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;

/**
 * Helper methods for scattering copy.
 */
class BufferTransfer {

    private BufferTransfer() {}

    /**
     * A null source counts as zero bytes copied.
     */
    static int transferToBuffers(final ByteBuffer[] dst, final ReusableBuffer src) {
        return src == null ? 0 : transferToBuffersFrom(dst, src.getBuffer());
    }

    static int transferToBuffersFrom(final ByteBuffer[] dst, final ByteBuffer src) {
        // An empty source returns before any destination is touched.
        if (!src.hasRemaining()) {
            // Does not modify position
            return 0;
        }
        int n = 0;
        // Each destination takes what it has room for. Once the source runs dry, the later ones
        // add 0.
        for (ByteBuffer buffer : dst) {
            n += transferBytes(buffer, src);
        }
        return n;
    }

    static int transferBytes(final ByteBuffer dst, final ByteBuffer src) {
        int n = Math.min(dst.remaining(), src.remaining());
        if (n == 0) {
            return 0;
        }
        int srcLim = src.limit();
        // Narrowing the limit makes put copy exactly n bytes, where put(ByteBuffer) would
        // otherwise overflow dst. For example, dst remaining 4 and src at position 10, limit 30:
        // the limit becomes 14, four bytes move, and src ends at position 14 with limit 30 again.
        src.limit(src.position() + n);
        dst.put(src);
        src.limit(srcLim);
        return n;
    }

    static boolean lastHasRemaining(final ByteBuffer[] dsts) {
        // Only the last buffer is checked. An empty array throws.
        return dsts[dsts.length - 1].hasRemaining();
    }

    static long totalRemaining(final ByteBuffer[] dsts) {
        long l = 0;
        for (ByteBuffer buffer : dsts) {
            l += buffer.remaining();
        }
        return l;
    }

}
