package com.peldavik.db.checkpoint;

import com.peldavik.database.kv.BlockFormat;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.util.Codec;

import java.nio.ByteBuffer;

/**
 * Reader for mini pages whose entries all have the same length, so the writer leaves out the
 * offset table (a block header field then holds that length instead of -1): entry i lies at
 * i * length from the start of the page.
 */
class PrefixBlockIndex extends MiniPage {

    private final int entryLength;

    PrefixBlockIndex(ByteBuffer buffer, int entryCount, int miniPageOffset, int entryLength, CheckpointBlock block,
            BlockFormat comparator) {
        super(buffer, entryCount, miniPageOffset, block, comparator);
        this.entryLength = entryLength;
    }

    @Override
    public void readEntry(int entryNumber, ByteBufferSlice output) {
        // Example: with entryLength 12, entry 3 spans miniPageOffset + 36 up to + 48. There is no
        // bounds check, so entryNumber must stay below entryCount.
        final int startOffset = this.miniPageOffset + entryNumber * entryLength;
        output.reset(this.buffer, this.block, startOffset, startOffset + entryLength);
    }

    @Override
    public int getDataLength() {
        // Without an offset table the data is just count times length, for example 10 entries of
        // 12 bytes make 120.
        return this.entryCount * entryLength;
    }

    @Override
    public String toString() {
        // array() only works on a heap buffer. A direct buffer throws here.
        return Codec.encode(this.block.getBuffer().array(), this.miniPageOffset, getDataLength());
    }
}
