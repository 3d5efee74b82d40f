package com.peldavik.foundation;

import com.peldavik.foundation.logging.Logging;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A last-resort handler for fatal errors which are not caught by the main program flow
 * (see {@link Thread.UncaughtExceptionHandler}).
 * <p>
 * When an un-handled error propagates to here it means a program-logic hole and is fatal.
 * Unless a callback is installed, the error message is dumped and the VM is halted without
 * running shutdown hooks or finalizers. Hence, use this handle() with caution.
 * <p>
 * Usage:
 * 1. At most one callback can be installed; it then receives the errors instead.
 * 2. Any number of handle() calls can be made.
 */
public class FatalErrorHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Holds the one handler for the whole process. The first one set stays until reset.
     */
    private final static AtomicReference<FatalErrorHandler> instance = new AtomicReference<>();

    private final ExceptionCallback callback;

    public static void install(ExceptionCallback callback) {
        // Only the first install takes effect; later ones only log, so an earlier callback cannot
        // be replaced.
        if (!instance.compareAndSet(null, new FatalErrorHandler(callback))) {
            Logging.logMessage(Logging.LEVEL_WARN, null, "Fatal already initialized");
        }
    }

    /**
     * Removes the handler, so the next install can set a new callback.
     */
    public static void reset() {
        instance.set(null);
    }

    /**
     * Passes an error to the installed callback, or dumps it and halts the VM.
     */
    public static void handle(Throwable t) {
        getInstance().uncaughtException(Thread.currentThread(), t);
    }

    public static Thread.UncaughtExceptionHandler getHandler() {
        return getInstance();
    }

    private FatalErrorHandler(ExceptionCallback callback) {
        this.callback= callback;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (callback == null) {
            try {
                reportFatal(e);
            } finally {
                // Halt runs even if reporting throws, so a fatal error always ends the VM when no
                // callback is set.
                Runtime.getRuntime().halt(1);
            }
        } else {
            callback.handle(e);
        }
    }

    private void reportFatal(Throwable t) {
        String msg = CrashReport.buildCrashReport("4.6 (b5586d07fc)", t);

        // Pending output is flushed first so the report is not mixed with earlier buffered output.
        System.err.flush();
        System.out.flush();

        System.err.println(msg);
        System.err.flush();

        Logging.logMessage(Logging.LEVEL_EMERG, null, msg);
        Logging.flush();
    }

    private static FatalErrorHandler getInstance() {
        FatalErrorHandler result = instance.get();
        if (result == null) {
            // compareAndSet keeps a handler installed concurrently by another thread. The re-read
            // then returns whichever handler won.
            instance.compareAndSet(null, new FatalErrorHandler(null));
            result = instance.get();
        }

        return result;
    }
}
