/*
 * Reads mini pages whose entries are stored back to back and followed by a table of 4-byte end
 * offsets, relative to the page start, one per entry.
 */
package com.peldavik.db.checkpoint;

import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.database.kv.BlockFormat;
import com.peldavik.util.Codec;

import java.nio.ByteBuffer;

/** Reader for mini pages in a checkpoint file where each mini page has its own offset table. */
class OffsetTableMiniPage extends MiniPage {

    OffsetTableMiniPage(ByteBuffer buffer, int entryCount, int miniPageOffset, int offsetTableStart, CheckpointBlock block,
            BlockFormat comparator) {
        super(buffer, entryCount, miniPageOffset, block, comparator);
        this.endOffset = offsetTableStart;
        // The table holds entryCount ints ending at the given position; for example, 3 entries
        // ending at 100 start the table at 88.
        this.offsetTableStart = offsetTableStart - (entryCount * 4);
    }

    @Override
    public void readEntry(int entryNumber, ByteBufferSlice output) {
        final int startOffset;
        // An entry begins where the previous one ends; entry 0 begins at the page start.
        if (entryNumber > 0) {
            startOffset = this.miniPageOffset + this.buffer.getInt(this.offsetTableStart + (entryNumber - 1) * 4);
        } else {
            startOffset = this.miniPageOffset;
        }

        final int endOffset = this.miniPageOffset + this.buffer.getInt(this.offsetTableStart + entryNumber * 4);

        assert endOffset >= startOffset : "invalid buffer range for requested entry " + entryNumber + ", range=["
                + startOffset + ", " + endOffset + "], buffer size = " + this.buffer.limit();
        output.reset(this.buffer, this.block, startOffset, endOffset);
    }

    @Override
    public String toString() {
        return Codec.encode(this.block.getBuffer().array(), this.miniPageOffset, this.endOffset - this.miniPageOffset);
    }

    @Override
    public int getDataLength() {
        // The length runs from the page start to the end of the offset table, so it includes the
        // table itself.
        return this.endOffset - this.miniPageOffset;
    }

    private final int offsetTableStart;
    private final int endOffset;
}
