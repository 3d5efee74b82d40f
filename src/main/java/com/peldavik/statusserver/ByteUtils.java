package com.peldavik.statusserver;

import com.peldavik.foundation.logging.sink.Level;
import com.peldavik.foundation.logging.sink.LogFilters;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Byte array helpers for reading the end of log files.
 */
final class ByteUtils {

    private ByteUtils() {
    }

    static byte[] concat(byte[] first, byte[] second) {
        // copyOf makes the combined array with first already in place, and second goes after it; 3
        // and 2 bytes give 5.
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * The last limit bytes of the first length bytes of data (all of them if there are fewer).
     */
    static byte[] resize(byte[] data, int length, int limit) {
        if (length <= limit) {
            // Returns data itself, not a copy, when nothing is cut.
            return length == data.length ? data : Arrays.copyOf(data, length);
        }
        // For example, length 10 and limit 4 give bytes 6 to 9.
        return Arrays.copyOfRange(data, length - limit, length);
    }

    /**
     * The last lines of data that have at least the level filter and contain filterName, at most
     * limit bytes of them. scratch is reset and used to assemble the result.
     */
    static byte[] tailLines(byte[] data, int limit, Level filter, String filterName,
                            ByteArrayOutputStream scratch) {
        // A multibyte character cut at the start of data decodes as a replacement character.
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\n");
        Deque<byte[]> kept = new ArrayDeque<>();
        long size = 0;
        // Walks back from the last line and stops once limit is reached, so the last kept line may
        // take the total past limit.
        for (int i = lines.length - 1; i >= 0 && size < limit; i--) {
            String line = lines[i];
            if (LogFilters.accepts(line, filter, false) && LogFilters.contains(line, filterName)) {
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                // Adding at the front restores the file order.
                kept.addFirst(bytes);
                size += bytes.length;
            }
        }
        scratch.reset();
        for (byte[] bytes : kept) {
            scratch.write(bytes, 0, bytes.length);
        }
        byte[] result = scratch.toByteArray();
        // Reset again so the scratch buffer keeps nothing of this result between calls.
        scratch.reset();
        return result;
    }
}
