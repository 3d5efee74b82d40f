package com.peldavik.foundation;

import com.peldavik.foundation.logging.Logging;

/** Ends the service process. */
public final class ProcessExit {

    private ProcessExit() {}

    /** Writes out the pending log messages and exits the JVM with the status. */
    public static void exit(int status) {
        // System.exit does not return, so log messages still pending must be written first.
        Logging.flush();
        System.exit(status);
    }
}
