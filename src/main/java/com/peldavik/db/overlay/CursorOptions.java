package com.peldavik.db.overlay;

import com.google.protobuf.CodedInputStream;
import com.peldavik.foundation.ErrorResponseException;

/**
 * A filter a cursor applies to the stored values: a value it does not accept is not decoded, and
 * the cursor returns only its key.
 */
public interface CursorOptions {

    /**
     * The value arrives as a stream over the stored bytes, so a filter can read just the fields it
     * needs.
     */
    boolean accept(byte[] key, CodedInputStream value) throws ErrorResponseException;
}
