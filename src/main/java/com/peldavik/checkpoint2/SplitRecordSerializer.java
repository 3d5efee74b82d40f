package com.peldavik.checkpoint2;

import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

/**
 * Serializer for separating keys and values into two different places, so they can be written in
 * separate steps.
 *
 * <p>This can later be combined into one checkpoint file in {@link #serialize()}.</p>
 *
 */
public class SplitRecordSerializer extends EntrySink {

    private static final int HEADER_SIZE = Integer.BYTES * 4;

    private ReusableBufferOutputStream keyOffsets;
    private ReusableBufferOutputStream keys;

    private ReusableBufferOutputStream valueOffsets;
    private ReusableBufferOutputStream values;

    /** Used to size internal data structures based on the expected number of entries. */
    private int expectedCount;
    private int count;

    private final boolean writeKeyOffsets;
    private final boolean writeValueOffsets;

    private boolean serialized;

    // the key length of the records we saw; -1 if there are multiple
    private int recordLength;

    public SplitRecordSerializer(boolean writeKeyOffsets, boolean writeValueOffsets,
            int expectedCount)
    {
        this.writeKeyOffsets = writeKeyOffsets;
        this.writeValueOffsets = writeValueOffsets;
        this.expectedCount = expectedCount;
    }

    @Override
    public void add(IndexRecord cursor) {
        assert !cursor.isDeleted() : cursor;
        assert !cursor.isRecycled() : cursor;

        if (serialized) {
            FatalErrorHandler.handle(new IllegalArgumentException("added record to serialized buffer"));
        }
        // Buffers are sized from the first cursor, with four times its length per expected entry.
        // A later serialize with no add finds keys still null and writes only the header.
        if (keys == null) {
            // on first add, create the buffers
            keys = new ReusableBufferOutputStream(
                    BufferPool.getFittingOrLargestBucketSize(cursor.getKeyLength() * 4 * this.expectedCount));
            if (writeKeyOffsets) {
                keyOffsets = new ReusableBufferOutputStream(
                        BufferPool.getFittingOrLargestBucketSize(this.expectedCount * 4));
            }
            values = new ReusableBufferOutputStream(
                    BufferPool.getFittingOrLargestBucketSize(cursor.getValueLength() * 4 * this.expectedCount));
            if (writeValueOffsets) {
                valueOffsets = new ReusableBufferOutputStream(
                    BufferPool.getFittingOrLargestBucketSize(this.expectedCount * 4));
            }
        }

        // Each offset written is the cumulative end of that entry within its stream.
        int keyLen = cursor.writeKeyTo(keys);
        if (keyOffsets != null) {
            keyOffsets.writeInt(keys.getSize());
        }
        cursor.writeValueTo(this.values);
        if (valueOffsets != null) {
            valueOffsets.writeInt(values.getSize());
        }
        count++;

        if (recordLength == 0) {
            recordLength = keyLen;
        } else if (recordLength != keyLen) {
            recordLength = -1;
        }

        // The cursor is recycled right away, because its bytes have already been copied.
        cursor.recycle();
    }

    @Override
    public ReusableBufferOutputStream serialize() {
        if (serialized) {
            throw new UnsupportedOperationException("already serialized");
        }
        serialized = true;

        // Key offsets are not needed when all keys have the same length.
        boolean writeKeyOffsets = this.writeKeyOffsets;
        // A single positive key length makes the offsets redundant, even when the caller asked for
        // them.
        if (recordLength > 0) {
            writeKeyOffsets = false;
        }

        // Same header layout as BatchRecordSerializer: fileSize marks where the values begin.
        int fileSize = HEADER_SIZE + (keys == null ? 0 : (writeKeyOffsets ? keyOffsets.getSize() : 0) + keys.getSize());

        ReusableBufferOutputStream buffer = new ReusableBufferOutputStream(HEADER_SIZE);

        buffer.writeInt(fileSize);
        buffer.writeInt(count);
        buffer.writeInt(writeKeyOffsets ? -1 : count == 0 ? 0 : recordLength);
        buffer.writeInt(writeValueOffsets ? -1 : count == 0 ? 0 : values.getSize() / count);

        if (keys != null && keys.getSize() > 0) {
            buffer.appendBuffers(keys.getBufferList(), keys.getSize());
            if (writeKeyOffsets) {
                buffer.appendBuffers(keyOffsets.getBufferList(), keyOffsets.getSize());
            } else {
                if (keyOffsets != null) {
                    keyOffsets.releaseAll();
                }
            }

            buffer.appendBuffers(values.getBufferList(), values.getSize());
            if (writeValueOffsets) {
                assert valueOffsets.getSize() == count * 4;
                buffer.appendBuffers(valueOffsets.getBufferList(), valueOffsets.getSize());
            }
        }

        buffer.flip();

        return buffer;
    }

    @Override
    void reset() {
        serialized = false;
        recordLength = 0;
        count = 0;

        // Size the new buffers after the previous contents.
        keys = new ReusableBufferOutputStream(BufferPool.getFittingOrLargestBucketSize(keys.getSize()));
        if (writeKeyOffsets) {
            keyOffsets = new ReusableBufferOutputStream(keyOffsets.getSize());
        }
        values = new ReusableBufferOutputStream(BufferPool.getFittingOrLargestBucketSize(values.getSize()));
        if (writeValueOffsets) {
            valueOffsets = new ReusableBufferOutputStream(valueOffsets.getSize());
        }
    }
}
