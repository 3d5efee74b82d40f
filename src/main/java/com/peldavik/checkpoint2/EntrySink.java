package com.peldavik.checkpoint2;

import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

/**
 * Collects the entries of one checkpoint file in key order and serializes them into the file's
 * bytes.
 */
public abstract class EntrySink {

    /** Takes the next entry; its bytes are copied, so a pooled entry may be recycled. */
    public abstract void add(IndexRecord cursor);

    /** The serialized entries; a sink is serialized once. */
    public abstract ReusableBufferOutputStream serialize();

    /** Makes the sink ready for the entries of another file. */
    abstract void reset();

    /**
     * Hands the entries taken back to their pools; a sink that copies each entry at once has
     * recycled them already.
     */
    void recycleRecords() {
    }
}
