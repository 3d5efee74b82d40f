/*
 * Hands out a string's characters in order across successive reads, keeping its place between
 * calls and returning -1 once all are used.
 */
package com.peldavik.common.queryengine.lexer;

/**
 * Reads a query string sequentially.
 */
public class StringCharSource implements CharSource {

    private final String text;
    private int position;

    public StringCharSource(String text) {
        this.text = text;
    }

    @Override
    public int read(char[] buffer, int offset, int len) {
        int remaining = text.length() - position;
        if (remaining == 0) {
            return -1;
        }
        // Copies no more than asked for, than fits after offset, or than is left: with 10 left,
        // len 4 copies 4.
        int count = Math.min(Math.min(len, buffer.length - offset), remaining);
        text.getChars(position, position + count, buffer, offset);
        position += count;
        return count;
    }
}
