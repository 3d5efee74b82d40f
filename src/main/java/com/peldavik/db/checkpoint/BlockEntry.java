package com.peldavik.db.checkpoint;

import com.google.protobuf.Message;
import com.peldavik.database.kv.ByteBufferSlice;
import com.peldavik.database.kv.KeyValueEntry;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

/**
 * An entry of a checkpoint block: its key and value as slices of the block's buffer, so nothing is
 * copied until asked. Instances are pooled ({@link EntryPairPool}): once recycled, the slices are
 * refilled for another entry.
 */
public class BlockEntry implements IndexRecord {

    private final ByteBufferSlice key;
    private final ByteBufferSlice value;
    /**
     * recycle sets this and reuse clears it. It keeps one entry from entering the pool twice.
     */
    private boolean recycled;

    BlockEntry(ByteBufferSlice key, ByteBufferSlice value) {
        this.key = key;
        this.value = value;
    }

    public ByteBufferSlice getKeySlice() {
        return key;
    }

    /** Taken out of the pool for another entry. */
    void reuse() {
        // This must be called when the entry leaves the pool, or recycle would ignore the next
        // release.
        recycled = false;
    }

    public ByteBufferSlice getValueSlice() {
        return value;
    }

    @Override
    public boolean isDeleted() {
        // Checkpoints hold no tombstones.
        return false;
    }

    @Override
    public boolean isExpired() {
        // Checkpoint entries carry no expiry.
        return false;
    }

    @Override
    public int getKeyLength() {
        return key.getLength();
    }

    @Override
    public byte[] getKey() {
        return key.toBytes();
    }

    @Override
    public int getValueLength() {
        return value.getLength();
    }

    @Override
    public byte[] getValue() {
        return value.toBytes();
    }

    @Override
    public boolean isMessageBacked() {
        return false;
    }

    @Override
    public Message getMessage(Message prototype) {
        // The value is parsed from the block's buffer, so this is only valid while the block is
        // held.
        return value.parseMessage(prototype);
    }

    @Override
    public int writeKeyTo(ReusableBufferOutputStream buffer) {
        // The stream gets a read-only view, so writing cannot change the block's bytes.
        buffer.writeBuffer(key.getReadOnlySlice());
        return key.getLength();
    }

    @Override
    public int writeValueTo(ReusableBufferOutputStream buffer) {
        buffer.writeBuffer(value.getReadOnlySlice());
        return value.getLength();
    }

    /** A heap copy that stays valid after the block is released and this entry is recycled. */
    @Override
    public IndexRecord copy() {
        return new KeyValueEntry(getKey(), getValue());
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @Override
    public void recycle() {
        // A second recycle would hand one instance to two users through the pool, so the flag
        // makes it a no-op.
        if (!recycled) {
            recycled = true;
            EntryPairPool.release(this);
        }
    }

    @Override
    public String toString() {
        // Only the value's length is printed, not its bytes.
        return java.util.Arrays.toString(getKey()) + " -> " + value.getLength() + " bytes";
    }
}
