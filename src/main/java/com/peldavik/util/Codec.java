package com.peldavik.util;

import com.google.common.html.HtmlEscapers;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Map;

/** Encodings of bytes and texts for messages, logs and status pages. */
public final class Codec {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Frames of each thread shown in a short thread dump. */
    private static final int SHORT_TRACE_FRAMES = 8;

    private Codec() {}

    /** The format with its arguments; the format as is when there are none. */
    public static String formatMessage(String format, Object... args) {
        // Without arguments the format is not parsed, so a '%' in it is returned as is instead of
        // making String.format throw.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /** Upper-case hex digits, two per byte. */
    public static String toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // >> keeps the sign of a negative byte, and & 0xF keeps only one digit's bits, e.g.
            // (byte) 0xA5 gives "A5".
            result[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            result[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(result);
    }

    /** The bytes of a text of hex digits (either case); throws IllegalArgumentException if none. */
    public static byte[] fromHex(String hex) {
        // An odd count cannot be split into pairs, e.g. "ABC".
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit returns -1 for a char that is no hex digit; it also takes non-ASCII
            // digits.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex number: " + hex);
            }
            // E.g. "7f" gives high 7 and low 15, so 0x7F.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /** Base64. */
    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Base64 of the range. */
    public static String encode(byte[] bytes, int offset, int length) {
        // Throws IndexOutOfBoundsException when offset and length reach past the array.
        byte[] range = new byte[length];
        System.arraycopy(bytes, offset, range, 0, length);
        return encode(range);
    }

    /** Decodes Base64. */
    public static byte[] decode(String base64) {
        // The basic decoder throws IllegalArgumentException on any char outside the alphabet, line
        // breaks included.
        return Base64.getDecoder().decode(base64);
    }

    /** Printable ASCII as is, every other byte as \xNN. */
    public static String toDebugString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // The backslash is escaped too, so a literal "\x41" in the input cannot pass for an
            // escape; it prints as "\x5Cx41".
            if (b >= 0x20 && b < 0x7F && b != '\\') {
                sb.append((char) b);
            } else {
                // Masked the same way as in toHex, so byte -1 prints as \xFF.
                sb.append("\\x").append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
        }
        return sb.toString();
    }

    /** The 8 bytes at offset as a big-endian long. */
    public static long readLong(byte[] bytes, int offset) {
        long result = 0;
        // Needs offset + 8 <= bytes.length, else ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8; i++) {
            // & 0xFFL stops sign extension; without it a byte 0x80 would set all higher bits. E.g.
            // 00 00 00 00 00 00 01 00 gives 256.
            result = (result << 8) | (bytes[offset + i] & 0xFFL);
        }
        return result;
    }

    /** Writes the value big-endian into the 8 bytes at offset. */
    public static void writeLong(long value, byte[] bytes, int offset) {
        // Fills from the last byte back; >>> keeps the sign bit from spreading. 256 becomes 00 00
        // 00 00 00 00 01 00.
        for (int i = 7; i >= 0; i--) {
            bytes[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /** The stack trace as printed by {@link Throwable#printStackTrace()}. */
    public static String getStackTrace(Throwable throwable) {
        StringWriter result = new StringWriter();
        throwable.printStackTrace(new PrintWriter(result));
        return result.toString();
    }

    /** Class and message of the throwable and its causes, e.g. "IOException: x; caused by ...". */
    public static String describe(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        // A throwable that names itself as cause ends the loop here instead of repeating forever.
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t != throwable) {
                sb.append("; caused by ");
            }
            sb.append(t.getClass().getSimpleName());
            // With a null message only the simple class name is printed.
            if (t.getMessage() != null) {
                sb.append(": ").append(t.getMessage());
            }
        }
        return sb.toString();
    }

    /** Appends one line per frame, as in a printed stack trace. */
    public static void appendStackTrace(StackTraceElement[] stackTrace, StringBuilder sb) {
        for (StackTraceElement element : stackTrace) {
            // Tab-indented "at" lines, as Throwable.printStackTrace prints them.
            sb.append("\tat ").append(element).append('\n');
        }
    }

    /**
     * Appends the stack traces of all threads as HTML; a short trace shows only the top frames of
     * each thread.
     */
    public static void appendThreadDump(StringBuilder sb, boolean shortTrace) {
        // The map holds a snapshot of the threads, in no fixed order, so the order can differ
        // between dumps.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] frames = entry.getValue();
            // Names and frames are HTML-escaped because the output is HTML and a thread name may
            // hold '<' or '&'.
            sb.append("<b>").append(HtmlEscapers.htmlEscaper().escape(thread.getName())).append("</b> (")
              .append(thread.getState()).append(")<br>\n<pre>");
            // E.g. with a short trace, a 20-frame stack shows 8 frames followed by "...".
            int count = shortTrace ? Math.min(SHORT_TRACE_FRAMES, frames.length) : frames.length;
            for (int i = 0; i < count; i++) {
                sb.append("    at ").append(HtmlEscapers.htmlEscaper().escape(frames[i].toString())).append('\n');
            }
            if (count < frames.length) {
                sb.append("    ...\n");
            }
            sb.append("</pre>\n");
        }
    }
}
