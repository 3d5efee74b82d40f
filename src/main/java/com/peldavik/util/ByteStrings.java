package com.peldavik.util;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;

/** Helpers for protobuf {@link ByteString}s. */
public final class ByteStrings {

    private ByteStrings() {}

    public static boolean isNullOrEmpty(ByteString value) {
        return value == null || value.isEmpty();
    }

    /** Null, empty, or only whitespace (as UTF-8). */
    public static boolean isBlank(ByteString value) {
        // Decodes the whole value; trim() drops only chars up to U+0020, so other Unicode spaces
        // count as content.
        return value == null || value.toStringUtf8().trim().isEmpty();
    }

    /** A name or path that must not be passed on: null, empty, or with a NUL byte. */
    public static boolean isInvalidName(ByteString name) {
        // The null check must come first: indexOf reads value.size() and fails on null.
        return isNullOrEmpty(name) || indexOf(name, (byte) 0) >= 0;
    }

    /** Index of the first occurrence of the byte, or -1. */
    public static int indexOf(ByteString value, byte b) {
        // Throws NullPointerException on null; isInvalidName checks for that before calling.
        for (int i = 0; i < value.size(); i++) {
            if (value.byteAt(i) == b) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the last occurrence of the byte, or -1. */
    public static int lastIndexOf(ByteString value, byte b) {
        for (int i = value.size() - 1; i >= 0; i--) {
            if (value.byteAt(i) == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The parts between the occurrences of the separator, empty parts included; at least one part
     * (the whole value when the separator does not occur).
     */
    public static List<ByteString> split(ByteString value, ByteString separator) {
        List<ByteString> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        // An empty separator never matches, so the result is the whole value as one part. The
        // bound stops where the separator no longer fits, e.g. "a,,b" by "," gives ["a", "", "b"],
        // and "," gives ["", ""].
        while (!separator.isEmpty() && i <= value.size() - separator.size()) {
            if (value.substring(i, i + separator.size()).equals(separator)) {
                parts.add(value.substring(start, i));
                // Skips past the match, so matches never overlap: "aaa" split by "aa" gives ["",
                // "a"].
                i += separator.size();
                start = i;
            } else {
                i++;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }

    /** The value as a decimal number; throws NumberFormatException if it is none. */
    public static long toLong(ByteString value) {
        // Long.parseLong takes a leading sign but no spaces or fraction, e.g. " 5" throws.
        return Long.parseLong(value.toStringUtf8());
    }

    /** The strings as UTF-8 ByteStrings. */
    public static List<ByteString> toByteStringList(String... values) {
        List<ByteString> result = new ArrayList<>(values.length);
        for (String value : values) {
            result.add(ByteString.copyFromUtf8(value));
        }
        return result;
    }
}
