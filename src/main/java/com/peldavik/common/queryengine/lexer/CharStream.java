package com.peldavik.common.queryengine.lexer;

import java.io.IOException;
import java.util.Arrays;

/**
 * The characters of a query as the lexer reads them: a token is begun, read char by char, and
 * characters read past its end are backed up. Every char read is kept with its line and column, so
 * a token's text and position can be answered. The end of input is an IOException.
 */
public class CharStream {

    private CharSource source;
    private final StringBuilder text = new StringBuilder();
    /**
     * Indexed like text: entry i is the line and column of text char i.
     */
    private int[] lines = new int[64];
    private int[] columns = new int[64];
    /** Index of the last char read, -1 before the first. */
    private int pos;
    /**
     * Index in text of the current token's first char.
     */
    private int tokenBegin;
    /** Position of the next char to be read from the source. */
    private int line;
    private int column;

    public CharStream(CharSource source, int startLine, int startColumn) {
        reset(source, startLine, startColumn);
    }

    public void reset(CharSource source, int startLine, int startColumn) {
        this.source = source;
        text.setLength(0);
        pos = -1;
        tokenBegin = 0;
        line = startLine;
        column = startColumn;
    }

    /** Reads the first char of the next token. */
    public char beginToken() throws IOException {
        tokenBegin = pos + 1;
        char c = readChar();
        // After the read, pos is the token's first char.
        tokenBegin = pos;
        return c;
    }

    public char readChar() throws IOException {
        // Text is only appended to and never trimmed, so backup can reach any char read since
        // reset.
        if (pos + 1 >= text.length() && !fill()) {
            throw new IOException("end of input");
        }
        return text.charAt(++pos);
    }

    /** Steps back over the last count chars read; they are read again next. */
    public void backup(int count) {
        // pos may drop below tokenBegin; then getImage is empty.
        pos -= count;
    }

    /** The text of the current token, from its first char to the last char read. */
    public String getImage() {
        // Empty when every char of the token was backed up.
        return tokenBegin > pos ? "" : text.substring(tokenBegin, pos + 1);
    }

    public int beginLine() {
        // Before the token's first char is read, the next source position is reported.
        return tokenBegin < text.length() ? lines[tokenBegin] : line;
    }

    public int beginColumn() {
        return tokenBegin < text.length() ? columns[tokenBegin] : column;
    }

    public int endLine() {
        return pos >= 0 ? lines[pos] : line;
    }

    public int endColumn() {
        return pos >= 0 ? columns[pos] : column;
    }

    private boolean fill() throws IOException {
        // At most 256 chars are taken per read.
        char[] chunk = new char[256];
        int count = source.read(chunk, 0, chunk.length);
        if (count <= 0) {
            return false;
        }
        if (text.length() + count > lines.length) {
            // E.g. capacity 64, 60 chars kept, 100 read: max(128, 160) gives 160.
            int size = Math.max(lines.length * 2, text.length() + count);
            lines = Arrays.copyOf(lines, size);
            columns = Arrays.copyOf(columns, size);
        }
        for (int i = 0; i < count; i++) {
            lines[text.length()] = line;
            columns[text.length()] = column;
            text.append(chunk[i]);
            // A newline keeps the line it ends; the next char starts at column 1.
            if (chunk[i] == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        return true;
    }
}
