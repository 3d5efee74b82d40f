package com.peldavik.metadata;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.peldavik.db.overlay.CursorOptions;

import java.util.Set;

/**
 * Accepts the values of the keys in the given set; the cursor returns only the key of any other
 * entry.
 */
class SetCursorOptions implements CursorOptions {

    private final Set keys;

    SetCursorOptions(Set keys) {
        this.keys = keys;
    }

    @Override
    public boolean accept(byte[] key, CodedInputStream value) {
        // Wrapped in a ByteString since arrays compare by identity; keys must therefore hold
        // ByteStrings to match.
        return keys.contains(ByteString.copyFrom(key));
    }
}
