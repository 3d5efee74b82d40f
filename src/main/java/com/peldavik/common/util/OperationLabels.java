package com.peldavik.common.util;

/** Labels of running operations for the status pages: short and printable. */
public final class OperationLabels {

    /** Labels longer than this are cut and end in "...". */
    private static final int MAX_LENGTH = 64;

    private OperationLabels() {
    }

    /** The text with each non-printable character as '?', cut to MAX_LENGTH characters. */
    public static String describe(String text) {
        StringBuilder label = new StringBuilder();
        // text must not be null. Characters below 0x20 and DEL (0x7f) become '?'; all others are
        // kept.
        for (int i = 0; i < text.length() && i < MAX_LENGTH; i++) {
            char c = text.charAt(i);
            label.append(c < 0x20 || c == 0x7f ? '?' : c);
        }
        // E.g. 70 characters give the first 64 plus "...", 67 in all.
        if (text.length() > MAX_LENGTH) {
            label.append("...");
        }
        return label.toString();
    }
}
