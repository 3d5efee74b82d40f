package com.peldavik.client;

import java.nio.charset.StandardCharsets;

/**
 * The order in which directory listings return names: by their UTF-8 bytes, compared unsigned
 * (the order of S3 keys).
 */
public final class PathOrdering {

    private PathOrdering() {
    }

    public static int compare(String a, String b) {
        byte[] left = a.getBytes(StandardCharsets.UTF_8);
        byte[] right = b.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < Math.min(left.length, right.length); i++) {
            // Masking with 0xff compares the bytes unsigned, so bytes 0x80 and above sort after
            // ASCII.
            int diff = (left[i] & 0xff) - (right[i] & 0xff);
            if (diff != 0) {
                return diff;
            }
        }
        // When one name is a prefix of the other, the shorter sorts first: "ab" comes before
        // "abc".
        return left.length - right.length;
    }
}
