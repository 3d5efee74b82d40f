package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Reads one string field, found by its path of field numbers, straight from a serialized message.
 */
public final class StringValueParser {

    private StringValueParser() {
    }

    public static final class GetValue {
        private final int[] path;

        /** @param path field numbers, outer message to inner */
        public GetValue(int... path) {
            // The array is kept, not copied; a caller who passes an explicit array and later
            // changes it changes later lookups.
            this.path = path;
        }

        /** @return the first occurrence of the field, or null if the message has none */
        public String getValue(CodedInputStream in) throws IOException {
            // A one-element array, because the lambda cannot assign a local variable.
            String[] value = {null};
            ProtoHelper.findPath(in, path, 0, stream -> {
                value[0] = stream.readString();
                return true;
            });
            return value[0];
        }
    }
}
