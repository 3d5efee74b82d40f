package com.peldavik.checkpoint;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBuffer;

import java.util.zip.CRC32;

/**
 * The checksum of a checkpoint made of several files: each file's bytes are checksummed on their
 * own (started by path, then updated), and the per-file results are combined into one value.
 */
public abstract class Checksum {

    /** Starts the checksum of a file; returns its running CRC, or null when none is kept. */
    public abstract CRC32 startChecksum(String path);

    /** Adds the buffer's bytes to the checksum of the file. */
    public abstract void updateChecksum(String path, ReusableBuffer buffer);

    /** The combined checksum of all files. */
    public abstract int computeChecksum() throws ErrorResponseException;
}
