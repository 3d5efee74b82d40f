package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * Reads one int field, found by its path of field numbers, straight from a serialized message.
 */
public final class IntValueParser {

    /**
     * Holds only the nested GetValue type and is never instantiated.
     */
    private IntValueParser() {
    }

    public static final class GetValue {
        private final boolean firstOnly;
        private final int[] path;

        /**
         * @param firstOnly take the first occurrence and leave the stream right after it (the rest
         *     of the message is not read); else the last occurrence counts, as in protobuf
         * @param path field numbers, outer message to inner
         */
        public GetValue(boolean firstOnly, int... path) {
            this.firstOnly = firstOnly;
            this.path = path;
        }

        /** @return the value, or defaultValue if the message has no such field */
        public int getValue(CodedInputStream in, int defaultValue) throws IOException {
            // This is a one-element array because the lambda cannot assign a local variable. It
            // starts at defaultValue, so an absent field leaves that value in place.
            int[] value = {defaultValue};
            ProtoHelper.findPath(in, path, 0, stream -> {
                value[0] = stream.readInt32();
                // Returning true stops after this occurrence. Returning false keeps reading, so a
                // later occurrence overwrites the value.
                return firstOnly;
            });
            return value[0];
        }
    }
}
