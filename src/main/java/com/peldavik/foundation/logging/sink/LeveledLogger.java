/*
 * Contract for loggers that take a level, sender, throwable and format arguments.
 */
package com.peldavik.foundation.logging.sink;

public interface LeveledLogger {

    void log(int level, Object sender, Throwable throwable, String format, Object... arguments);

    void close();

    void flush();
}
