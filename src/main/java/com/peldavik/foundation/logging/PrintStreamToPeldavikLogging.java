/*
 * Turns text printed to a PrintStream into log messages, one per line, at a level fixed when the
 * stream is built. Each byte written goes into a buffer until a newline arrives; the buffered
 * bytes are then decoded as UTF-8, a trailing carriage return is cut, and a non-empty line is
 * passed to Logging.logMessage.
 */
package com.peldavik.foundation.logging;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** A print stream that logs every line written to it as one log message. */
public class PrintStreamToPeldavikLogging extends PrintStream {

    /** Logs at info level. */
    public PrintStreamToPeldavikLogging() throws UnsupportedEncodingException {
        this(Logging.LEVEL_INFO);
    }

    PrintStreamToPeldavikLogging(int level) throws UnsupportedEncodingException {
        // The stream encodes as UTF-8, which logLine decodes again, so a character split over
        // several writes is whole again once its line ends.
        super(new LineLogger(level), true, StandardCharsets.UTF_8.name());
    }

    private static final class LineLogger extends ByteArrayOutputStream {
        private final int level;

        LineLogger(int level) {
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                logLine();
            } else {
                super.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            // Going through write(int) byte by byte lets a newline anywhere in the block end a
            // line; bytes after the last newline wait for the next write.
            for (int i = off; i < off + len; i++) {
                write(b[i]);
            }
        }

        private void logLine() {
            String line = new String(toByteArray(), StandardCharsets.UTF_8);
            // Reset empties the buffer so the next line starts fresh.
            reset();
            // For input ending in "\r\n", only the carriage return is left here and is dropped.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (!line.isEmpty()) {
                // The "%s" format keeps a '%' in the printed text from being read as a format
                // sign.
                Logging.logMessage(level, PrintStreamToPeldavikLogging.class, "%s", line);
            }
        }
    }
}
