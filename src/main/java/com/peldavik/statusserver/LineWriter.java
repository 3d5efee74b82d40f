package com.peldavik.statusserver;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes bytes, UTF-8 text and line ends straight to an output stream. Nothing is buffered, so
 * the caller may write to the stream itself in between.
 */
public class LineWriter {
    private final OutputStream out;

    public LineWriter(OutputStream out) {
        this.out = out;
    }

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
    }

    public void print(String text) throws IOException {
        // Each call is encoded to UTF-8 separately, and no line end is added.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void newLine() throws IOException {
        // Always a single '\n' byte, whatever the platform's line separator is.
        out.write('\n');
    }
}
