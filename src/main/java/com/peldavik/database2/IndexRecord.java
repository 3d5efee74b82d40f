package com.peldavik.database2;

import com.google.protobuf.Message;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.buffer.ReusableBufferOutputStream;

/**
 * A key/value entry of a database index, as the stores and iterators hand it out (also the
 * cursor a checkpoint writer consumes). The value is
 * held serialized, as a message, or both; a deleted entry is a tombstone that hides older values.
 */
public interface IndexRecord {

    /**
     * A deleted entry holds no value of its own. Readers check this before asking for the value.
     */
    boolean isDeleted();

    boolean isExpired();

    int getKeyLength();

    /**
     * Some implementations return their own array, so callers must not change it.
     */
    byte[] getKey();

    int getValueLength();

    byte[] getValue();

    /** True when the entry holds a parsed message (the value may not be serialized yet). */
    boolean isMessageBacked();

    /** The value parsed as a message of the prototype's type. */
    Message getMessage(Message prototype);

    /** getMessage for callers that handle a value that does not parse (the error getMessage throws unchecked). */
    default Message parseValue(Message prototype) throws ErrorResponseException {
        // This default only delegates, so an unchecked error from getMessage still escapes unless
        // an implementation overrides this.
        return getMessage(prototype);
    }

    /** Writes the key to the buffer and returns the bytes written. */
    int writeKeyTo(ReusableBufferOutputStream buffer);

    /** Writes the value to the buffer and returns the bytes written. */
    int writeValueTo(ReusableBufferOutputStream buffer);

    /** The bytes the entry adds to an in-memory table beside its key: its value. */
    default int getMemorySize() {
        // This default counts only the value, because the key is accounted for beside it.
        return getValueLength();
    }

    /** An entry that stays valid after the source is released (entries may be shared). */
    IndexRecord copy();

    /** True once a pooled entry went back to its pool; entries on the heap are never pooled. */
    default boolean isRecycled() {
        // Heap entries never change this default. Only pooled implementations override it together
        // with recycle.
        return false;
    }

    /** Hands a pooled entry back to its pool once its bytes are no longer needed. */
    default void recycle() {
    }
}
