package com.peldavik.foundation.logging;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Sends what is printed to System.out (as info) and System.err (as warnings) to the logging while
 * it is in place; {@link #restoreSystemLogging()} puts the original streams back.
 */
public class SystemLoggingRedirection {

    private final PrintStream originalOut;
    private final PrintStream originalErr;

    public SystemLoggingRedirection() {
        // The streams are captured before they are replaced; restoreSystemLogging puts back
        // exactly these. A second instance created while one is active would capture the
        // redirecting streams.
        originalOut = System.out;
        originalErr = System.err;
        try {
            System.setOut(new PrintStreamToPeldavikLogging(Logging.LEVEL_INFO));
            System.setErr(new PrintStreamToPeldavikLogging(Logging.LEVEL_WARN));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception is not expected here.
            throw new IllegalStateException(e);
        }
    }

    public void restoreSystemLogging() {
        System.setOut(originalOut);
        System.setErr(originalErr);
    }
}
