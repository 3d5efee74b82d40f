package com.peldavik.database.transaction;

import com.peldavik.database2.IndexRecord2;

/**
 * Result of {@link AbstractValueReader#read(long)}.
 *
 */
public class ReadResult {
    /**
     * The value that was read, or null if only a sequence number was obtained.
     */
    public IndexRecord2 value;

    /**
     * The sequence number of the read, set when no value was read.
     */
    public long sequenceNumber;
    /**
     * The reader that produced this result.
     */
    final AbstractValueReader reader;

    /**
     * Value result; sequenceNumber stays 0.
     */
    ReadResult(AbstractValueReader reader, IndexRecord2 value) {
        this.reader = reader;
        this.value = value;
    }

    /**
     * Sequence-number result; value stays null, which is how callers tell the two cases apart.
     */
    ReadResult(AbstractValueReader reader, long sequenceNumber) {
        this.reader = reader;
        this.sequenceNumber = sequenceNumber;
    }
}
