package com.peldavik.foundation;

import com.peldavik.foundation.buffer.ReusableBuffer;

import java.nio.ByteBuffer;
import java.util.zip.Checksum;

/** The checksum of the frames of a checksummed frame channel. */
public abstract class ChecksumStrategy {

    abstract Checksum newChecksum();

    /** The checksum of the bytes from position to limit; the position ends at the limit. */
    public int compute(ByteBuffer data) {
        // A fresh checksum per call, so concurrent callers share no state.
        Checksum checksum = newChecksum();
        checksum.update(data);
        // The 32-bit CRC value may come out as a negative int.
        return (int) checksum.getValue();
    }

    /** The checksum over the bytes from position to limit of all buffers, in order. */
    public int compute(ReusableBuffer... buffers) {
        Checksum checksum = newChecksum();
        for (ReusableBuffer buffer : buffers) {
            // Duplicated so the buffers' positions stay; unlike compute(ByteBuffer), which
            // consumes its argument.
            checksum.update(buffer.getBuffer().duplicate());
        }
        return (int) checksum.getValue();
    }
}
