package com.peldavik.foundation.logging;

import com.peldavik.foundation.logging.sink.BufferedLogger;
import com.peldavik.foundation.logging.sink.CompositeLogger;
import com.peldavik.foundation.logging.sink.ConsoleLogger;
import com.peldavik.foundation.logging.sink.DuplicateSuppressingLogger;
import com.peldavik.foundation.logging.sink.FileLogger;
import com.peldavik.foundation.logging.sink.FormattingLogger;
import com.peldavik.foundation.logging.sink.LeveledLogger;
import com.peldavik.foundation.logging.sink.LogSink;

import java.io.IOException;

/**
 * The logging of a service. Levels are the syslog levels: a message is written if its level is at
 * or below (i.e. as severe as or more severe than) the configured level. Until one of the start
 * methods is called, messages at info level or above go to stdout.
 */
public final class Logging {

    public static final int LEVEL_EMERG = 0;
    public static final int LEVEL_ALERT = 1;
    public static final int LEVEL_CRIT = 2;
    public static final int LEVEL_ERROR = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_NOTICE = 5;
    public static final int LEVEL_INFO = 6;
    public static final int LEVEL_DEBUG = 7;

    /** Category of a message. */
    public enum Category {
        misc
    }

    /**
     * Volatile so that setLevel on one thread takes effect on all logging threads without locking.
     */
    private static volatile int level = LEVEL_INFO;

    /**
     * Before any start method, messages are formatted straight to stdout without duplicate
     * suppression.
     */
    private static volatile LeveledLogger logger = new FormattingLogger(ConsoleLogger.create());

    private Logging() {}

    /** Starts logging asynchronously to stdout at info level. */
    public static synchronized void start() {
        start(null, null, LEVEL_INFO);
    }

    /** Starts logging asynchronously to stdout. */
    public static synchronized void start(String appName, String uuid, int logLevel) {
        install(BufferedLogger.create(ConsoleLogger.create()), logLevel, appName, uuid);
    }

    /** Starts logging synchronously to stdout. */
    public static synchronized void startLoggingToStdout(String appName, String uuid, int logLevel) {
        install(ConsoleLogger.create(), logLevel, appName, uuid);
    }

    /** Starts logging asynchronously to the given file. */
    public static synchronized void startWithLogFile(String appName, String uuid, String logFile,
                                                     int logLevel) throws IOException {
        install(BufferedLogger.create(new FileLogger(logFile)), logLevel, appName, uuid);
    }

    /** Starts logging asynchronously to the given file and to stdout. */
    public static synchronized void startWithLogFileAndStdout(String appName, String uuid,
                                                              String logFile, int logLevel)
            throws IOException {
        // The console sink is made first: it must keep the real stdout, which the file logger
        // redirects into the logging.
        LogSink console = ConsoleLogger.create();
        install(BufferedLogger.create(CompositeLogger.of(new FileLogger(logFile), console)),
                logLevel, appName, uuid);
    }

    /** Logs synchronously to stdout at the given level. */
    public static synchronized void startLoggingForTests(int logLevel) {
        install(ConsoleLogger.create(), logLevel, null, null);
    }

    private static void install(LogSink sink, int logLevel, String appName, String uuid) {
        // The new logger is published before the old one is flushed and closed. Messages logged
        // concurrently then reach the new logger instead of a closing one.
        LeveledLogger previous = logger;
        level = logLevel;
        logger = new DuplicateSuppressingLogger(new FormattingLogger(sink));
        previous.flush();
        previous.close();
        if (appName != null) {
            // Goes through the level check like any message, so at a level below info this line is
            // not written.
            logMessage(LEVEL_INFO, Logging.class, "logging of %s (uuid %s) started at level %d",
                    appName, uuid, logLevel);
        }
    }

    /** Writes out buffered messages and closes the logging; later messages go to stdout. */
    public static synchronized void stop() {
        LeveledLogger previous = logger;
        // After stop, messages still pass the level check and go unbuffered to stdout.
        logger = new FormattingLogger(ConsoleLogger.create());
        previous.flush();
        previous.close();
    }

    /**
     * Not synchronized; it flushes whichever logger is current when the volatile field is read.
     */
    public static void flush() {
        logger.flush();
    }

    public static int getLevel() {
        return level;
    }

    /** Changes the level of the running logging (messages at or below it are written). */
    public static void setLevel(int logLevel) {
        // Only the threshold changes; the installed sinks stay as they are.
        level = logLevel;
    }

    public static boolean isAccepted(int messageLevel) {
        return messageLevel <= level;
    }

    public static boolean isDebug() {
        // Equivalent to isAccepted(LEVEL_DEBUG). It lets callers skip building debug arguments.
        return level >= LEVEL_DEBUG;
    }

    public static boolean isInfo() {
        return level >= LEVEL_INFO;
    }

    /** Logs the formatted message if its level is accepted. */
    public static void logMessage(int messageLevel, Object source, String format, Object... args) {
        if (isAccepted(messageLevel)) {
            logger.log(messageLevel, source, null, format, args);
        }
    }

    /** Logs the throwable with its stack trace if the level is accepted. */
    public static void logError(int messageLevel, Object source, Throwable throwable) {
        if (isAccepted(messageLevel)) {
            // With a null format, the message text is the stack trace alone.
            logger.log(messageLevel, source, throwable, null);
        }
    }

    /** Logs the message with the throwable's stack trace if the level is accepted. */
    public static void logError(int messageLevel, Object source, String message,
                                Throwable throwable) {
        if (isAccepted(messageLevel)) {
            logger.log(messageLevel, source, throwable, message);
        }
    }

    /** Logs the formatted message with the throwable's stack trace if the level is accepted. */
    public static void logError(int messageLevel, Object source, Throwable throwable,
                                String format, Object... args) {
        if (isAccepted(messageLevel)) {
            logger.log(messageLevel, source, throwable, format, args);
        }
    }

    /** Logs the message with the throwable's stack trace as an error. */
    public static void logError(Object source, String message, Throwable throwable) {
        if (isAccepted(LEVEL_ERROR)) {
            logger.log(LEVEL_ERROR, source, throwable, message);
        }
    }

    /** Logs the formatted message with the throwable's stack trace if the level is accepted. */
    public static void log(int messageLevel, Category category, Object source, Throwable throwable,
                           String format, Object... args) {
        if (isAccepted(messageLevel)) {
            logger.log(messageLevel, source, throwable, format, args);
        }
    }
}
