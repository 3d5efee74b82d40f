package com.peldavik.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

/**
 * Helpers for reading serialized protobuf messages field by field.
 */
public final class ProtoHelper {

    private ProtoHelper() {
    }

    /**
     * The tag of the field with wire type bits cleared; {@link #fieldTag(int)} gives the same for
     * a tag read from the stream.
     */
    public static int toWireTypedTag(int fieldNumber) {
        // Shifts past the three wire type bits. For example, field 5 gives 40.
        return fieldNumber << 3;
    }

    /** A tag read from the stream, with its wire type bits cleared. */
    static int fieldTag(int tag) {
        // For example, a length-delimited field 5 is read as tag 42 and becomes 40, equal to
        // toWireTypedTag(5).
        return toWireTypedTag(WireFormat.getTagFieldNumber(tag));
    }

    /**
     * Skips fields until one with the given field number; the stream is left before its value.
     *
     * @return false if the message ends without such a field
     */
    public static boolean skipToTag(int fieldNumber, CodedInputStream in) throws IOException {
        while (true) {
            int tag = in.readTag();
            // readTag returns 0 at the end of the input or at the current pushed limit.
            if (tag == 0) {
                return false;
            }
            if (WireFormat.getTagFieldNumber(tag) == fieldNumber) {
                return true;
            }
            // Other fields are skipped whole, whatever their wire type, so the next readTag lands
            // on a tag.
            in.skipField(tag);
        }
    }

    /** What to do with the value of a field found at a path. */
    interface ValueReader {
        /** @return true to stop the search */
        boolean read(CodedInputStream in) throws IOException;
    }

    /**
     * Looks for the field at the path (field numbers, outer to inner) in the rest of the message
     * and hands each occurrence to the reader. When the reader stops the search, the stream stays
     * where the value ended, inside the nested messages of the path.
     *
     * @return true if the reader stopped the search
     */
    static boolean findPath(CodedInputStream in, int[] path, int depth, ValueReader reader) throws IOException {
        while (true) {
            int tag = in.readTag();
            if (tag == 0) {
                return false;
            }
            if (WireFormat.getTagFieldNumber(tag) != path[depth]) {
                in.skipField(tag);
            } else if (depth == path.length - 1) {
                // A reader that returns false must have consumed the value, or the next readTag
                // would start inside it.
                if (reader.read(in)) {
                    return true;
                }
            } else if (WireFormat.getTagWireType(tag) == WireFormat.WIRETYPE_LENGTH_DELIMITED) {
                // Confines the search to this nested message. A matching field that is not
                // length-delimited cannot hold nested fields, so it is skipped.
                int oldLimit = in.pushLimit(in.readRawVarint32());
                if (findPath(in, path, depth + 1, reader)) {
                    return true;
                }
                // Restores the outer limit so later occurrences of the same field are searched
                // too, such as repeated nested messages.
                in.popLimit(oldLimit);
            } else {
                in.skipField(tag);
            }
        }
    }
}
