package com.peldavik.foundation.heapdump;

import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;

/**
 * Prepares the process of a service: an error that no thread catches goes to the
 * {@link FatalErrorHandler}, and when the JVM runs out of memory a heap dump is written first.
 */
public final class ServiceLauncher {

    private ServiceLauncher() {}

    public static void launch(String serviceName) {
        // Replaces the JVM-wide default handler; it applies to every thread without a handler of
        // its own.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            if (error instanceof OutOfMemoryError) {
                Logging.logMessage(Logging.LEVEL_ERROR, ServiceLauncher.class,
                        "%s ran out of memory, writing a heap dump", serviceName);
                // The dump is written before the fatal handler runs, so it is done before anything
                // that handler does.
                dumpHeap();
            }
            FatalErrorHandler.getHandler().uncaughtException(thread, error);
        });
    }

    private static void dumpHeap() {
        try {
            HeapDumper.create("oom").run();
        } catch (IOException | RuntimeException e) {
            Logging.logMessage(Logging.LEVEL_ERROR, ServiceLauncher.class, "%s", e);
        }
    }
}
