package com.peldavik.util;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

/** Protobuf messages in the protobuf text format (one field per line). */
public final class ProtoText {

    private ProtoText() {}

    public static String format(MessageOrBuilder message) {
        // A null message prints as the text "null" rather than throwing.
        return message == null ? "null" : TextFormat.printer().printToString(message);
    }
}
