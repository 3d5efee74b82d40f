/*
 * Redirects System.out into a byte buffer before each test and restores it and stops logging
 * afterwards, so each test starts logging at its own level and reads back only its own output. The
 * tests check level filtering, the line prefix of level letter and source class, stack traces on
 * continuation lines, and suppression of a message repeated in a row.
 */
package com.peldavik.foundation.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LoggingTest {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @BeforeEach
    void captureStdout() {
        // Kept so the redirect can be undone after each test.
        originalOut = System.out;
        // Autoflush on the capturing stream, so printed lines reach the buffer.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreStdout() {
        System.setOut(originalOut);
        Logging.stop();
    }

    private String[] lines() {
        // Flushing first makes sure every message logged so far has reached the buffer.
        Logging.flush();
        String text = out.toString(StandardCharsets.UTF_8);
        // Splitting an empty string would give one empty line, so no output becomes zero lines
        // instead.
        return text.isEmpty() ? new String[0] : text.split(System.lineSeparator());
    }

    @Test
    void onlyMessagesAtOrAboveTheConfiguredLevelAreWritten() {
        // At WARN level, DEBUG and INFO are both off.
        Logging.startLoggingForTests(Logging.LEVEL_WARN);
        assertFalse(Logging.isDebug());
        assertFalse(Logging.isInfo());

        Logging.logMessage(Logging.LEVEL_ERROR, this, "disk %s failed", "sda");
        // The format string's %% prints a single percent sign, giving "slow disk 90%".
        Logging.logMessage(Logging.LEVEL_WARN, this, "slow disk %d%%", 90);
        Logging.logMessage(Logging.LEVEL_INFO, this, "not shown");
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "not shown either");

        String[] lines = lines();
        // The INFO and DEBUG messages are dropped, leaving the ERROR and WARN lines.
        assertEquals(2, lines.length);
        // Each line starts with the level letter and the source's simple class name between bars;
        // the rest of the bracket is not checked.
        assertTrue(lines[0].startsWith("[ E | LoggingTest | "), lines[0]);
        assertTrue(lines[0].endsWith("] disk sda failed"), lines[0]);
        assertTrue(lines[1].startsWith("[ W | "), lines[1]);
        assertTrue(lines[1].endsWith("] slow disk 90%"), lines[1]);
    }

    @Test
    void errorIsLoggedWithItsStackTraceOnContinuationLines() {
        Logging.startLoggingForTests(Logging.LEVEL_DEBUG);
        assertTrue(Logging.isDebug());
        Logging.logError(Logging.LEVEL_ERROR, this, "write failed", new IOException("no space"));

        String[] lines = lines();
        assertTrue(lines.length > 2);
        assertTrue(lines[0].endsWith("] write failed"), lines[0]);
        // The first continuation line is the exception's type and message, after the " ... "
        // prefix.
        assertEquals(" ... java.io.IOException: no space", lines[1]);
        for (int i = 1; i < lines.length; i++) {
            assertTrue(lines[i].startsWith(" ... "), lines[i]);
        }
    }

    @Test
    void repeatedMessageIsSuppressedAndCounted() {
        Logging.startLoggingForTests(Logging.LEVEL_INFO);
        // Three identical WARN messages in a row: only the first is written.
        for (int i = 0; i < 3; i++) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "device %d offline", 7);
        }
        Logging.logMessage(Logging.LEVEL_WARN, this, "device %d online", 7);

        String[] lines = lines();
        assertEquals(3, lines.length);
        assertTrue(lines[0].endsWith("] device 7 offline"), lines[0]);
        // A different message first flushes a note that the previous one was suppressed 2 times,
        // then the new message follows: 3 lines in all.
        assertTrue(lines[1].endsWith("(suppressed previous message 2 times)"), lines[1]);
        assertTrue(lines[2].endsWith("] device 7 online"), lines[2]);
    }
}
