/*
 * Collects index records and, on serialize, packs them into one pooled buffer: a header of four
 * ints, then all keys, optional cumulative key end offsets, all values, and optional cumulative
 * value end offsets. The add method tracks whether every key has the same length, which lets
 * serialize drop key offsets when the auto-detect setting is on. Serialize runs once per reset.
 * Reset clears the list and the length tracking, while recycleRecords recycles the held records.
 */
package com.peldavik.checkpoint2;

import com.peldavik.database2.IndexRecord;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Serializer for a batch of records.
 *
 * <p>This serializer only exists to pack all keys and values together - it does not perform any
 * sorting or other transformations of the input data.</p>
 *
 */
public class BatchRecordSerializer extends EntrySink {

    private static final BooleanConstant autoDetectFixedLengthKeys =
            new BooleanConstant("db.autoDetectFixedLengthKeys", false);

    /**
     * Header ints: file size (header plus key section), record count, fixed key length or -1, and
     * fixed value length or -1.
     */
    private static final int HEADER_SIZE = Integer.BYTES * 4;

    private final List /*<Cursor>*/ records;

    private final boolean writeKeyOffsets;
    private final boolean writeValueOffsets;


    private boolean serialized;

    // the key length of the first record we saw; -1 if there were multiple lengths
    private int commonRecordLength;

    public BatchRecordSerializer(boolean writeKeyOffsets, boolean writeValueOffsets, int expectedCount) {
        this.records = new ArrayList(expectedCount);
        this.writeKeyOffsets = writeKeyOffsets;
        this.writeValueOffsets = writeValueOffsets;
    }

    @Override
    public void add(IndexRecord cursor) {
        assert !cursor.isDeleted() : cursor;
        assert !cursor.isRecycled() : cursor;

        if (serialized) {
            FatalErrorHandler.handle(new IllegalArgumentException("added record to serialized buffer"));
        }
        int recordLength = cursor.getKeyLength();
        // Zero means no record seen yet. Key lengths 8, 8, 12 leave the value at 8, then 8, then
        // -1.
        if (commonRecordLength == 0) {
            commonRecordLength = recordLength;
        } else if (commonRecordLength != recordLength) {
            commonRecordLength = -1;
        }

        records.add(cursor);
    }

    @Override
    public ReusableBufferOutputStream serialize() {
        if (serialized) {
            throw new UnsupportedOperationException("already serialized");
        }
        serialized = true;

        int numRecords = records.size();

        boolean writeKeyOffsets = this.writeKeyOffsets;
        // Offsets are dropped only when every key shares one positive length and the setting is
        // enabled.
        if (commonRecordLength > 0 && autoDetectFixedLengthKeys.get()) {
            writeKeyOffsets = false;
        }

        int totalBufferSize = HEADER_SIZE;
        if (!records.isEmpty()) {
            // Sizing estimate for the pooled bucket. It uses the larger of the first and last key
            // and value lengths, plus two offset ints, per record. Keys of 10 and 12 bytes, values
            // of 4 bytes and 3 records give (12+4+8)*3+16 = 88 bytes.
            totalBufferSize += (Math.max(((IndexRecord) records.get(0)).getKeyLength(), ((IndexRecord) records.get(numRecords - 1)).getKeyLength())
                    + Math.max(((IndexRecord) records.get(0)).getValueLength(), ((IndexRecord) records.get(numRecords - 1)).getValueLength()) + Integer.BYTES * 2)
                * numRecords;
        }

        int bucketSize = BufferPool.getFittingOrLargestBucketSize(totalBufferSize);
        ReusableBufferOutputStream buffer = new ReusableBufferOutputStream(bucketSize);

        // leave space for header
        buffer.advance(HEADER_SIZE);

        int totalKeySize = writeKeys(buffer, writeKeyOffsets);
        assert writeKeyOffsets || commonRecordLength == -1 ||
                totalKeySize / numRecords == commonRecordLength :
                    writeKeyOffsets + " " + totalKeySize + " " + numRecords + " " + commonRecordLength;

        int totalValueSize = writeValues(buffer, writeValueOffsets);

        // Header fields are filled in only now because the file size and per-record lengths depend
        // on the section totals just written.
        buffer.flip();
        int fileSize = HEADER_SIZE + totalKeySize;
        ByteBuffer currentByteBuffer = buffer.getCurrentByteBuffer();
        currentByteBuffer.putInt(fileSize);
        currentByteBuffer.putInt(numRecords);
        // Average key length: 3 keys totalling 24 bytes give 8. It is 0 with no records and -1
        // when offsets are written.
        currentByteBuffer.putInt(writeKeyOffsets ? -1 : numRecords == 0 ? 0 : totalKeySize / numRecords);
        currentByteBuffer.putInt(writeValueOffsets ? -1 : numRecords == 0 ? 0 : totalValueSize / numRecords);

        assert buffer.getSize() == HEADER_SIZE + totalKeySize + totalValueSize :
                "unexpected buffer size: " + buffer.getSize() + ", expected: " + (HEADER_SIZE + totalKeySize + totalValueSize) +
                        ", bufs=" + Arrays.toString(buffer.getBuffers());

        return buffer;
    }

    /**
     * Writes all keys back to back, then optionally one int per record with its cumulative end
     * offset. Key lengths 5 and 3 write 5, then 8, and return 8 + 2*4 = 16.
     */
    private int writeKeys(ReusableBufferOutputStream buffer, boolean writeKeyOffsets) {
        int totalKeySize = 0;
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            IndexRecord cursor = (IndexRecord) iterator.next();
            totalKeySize += cursor.writeKeyTo(buffer);
        }

        if (writeKeyOffsets) {
            int totalBytes = 0;
            for (iterator = records.iterator(); iterator.hasNext(); ) {
                IndexRecord cursor = (IndexRecord) iterator.next();
                totalBytes += cursor.getKeyLength();
                buffer.writeInt(totalBytes);
            }

            totalKeySize = totalBytes + records.size() * Integer.BYTES;
        }

        return totalKeySize;
    }

    /**
     * Same layout as writeKeys, applied to values and their optional cumulative end offsets.
     */
    private int writeValues(ReusableBufferOutputStream buffer, boolean writeValueOffsets) {
        int totalValueSize = 0;
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            IndexRecord cursor = (IndexRecord) iterator.next();
            totalValueSize += cursor.writeValueTo(buffer);
        }

        if (writeValueOffsets) {
            int totalBytes = 0;
            for (iterator = records.iterator(); iterator.hasNext(); ) {
                IndexRecord cursor = (IndexRecord) iterator.next();
                totalBytes += cursor.getValueLength();
                buffer.writeInt(totalBytes);
            }
            totalValueSize = totalBytes + records.size() * Integer.BYTES;
        }

        return totalValueSize;
    }

    @Override
    void reset() {
        records.clear();
        serialized = false;
        commonRecordLength = 0;
    }

    @Override
    void recycleRecords() {
        Iterator iterator = records.iterator();
        while (iterator.hasNext()) {
            IndexRecord record = (IndexRecord) iterator.next();
            record.recycle();
        }
    }
}
