package com.peldavik.db.overlay;

import com.google.protobuf.Message;
import com.peldavik.database2.IndexRecord;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

/**
 * The entry a cursor returns for a value its {@link CursorOptions} did not accept: only the key is
 * known, the value was not read. A cursor reuses one instance for all such keys.
 */
public class DeferredValue implements IndexRecord {

    /**
     * setKey replaces this as the cursor moves, so a held reference shows the latest key.
     */
    private byte[] key;

    public DeferredValue() {
    }

    private DeferredValue(byte[] key) {
        this.key = key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public boolean isExpired() {
        return false;
    }

    @Override
    public int getKeyLength() {
        // Before setKey this is null and throws NullPointerException.
        return key.length;
    }

    @Override
    public byte[] getKey() {
        return key;
    }

    @Override
    public int getValueLength() {
        // The value was never read, so every value accessor throws rather than guess.
        throw notLoaded();
    }

    @Override
    public byte[] getValue() {
        throw notLoaded();
    }

    @Override
    public boolean isMessageBacked() {
        return false;
    }

    @Override
    public Message getMessage(Message prototype) {
        throw notLoaded();
    }

    @Override
    public int writeKeyTo(ReusableBufferOutputStream buffer) {
        buffer.write(key);
        return key.length;
    }

    @Override
    public int writeValueTo(ReusableBufferOutputStream buffer) {
        throw notLoaded();
    }

    /** A copy that keeps this key when the shared instance moves on to the next one. */
    @Override
    public IndexRecord copy() {
        // The copy keeps a reference to the same key array.
        return new DeferredValue(key);
    }

    private IllegalStateException notLoaded() {
        return new IllegalStateException("value of a filtered entry was not read");
    }
}
