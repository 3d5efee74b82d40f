package com.peldavik.foundation.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats log messages as lines of the form
 * <code>[ I | Source | thread | 2026-01-01 12:00:00.000 ] message</code>; every further line of
 * the message (e.g. of a stack trace) starts with <code> ... </code>.
 */
public final class LogMessageFormatter {

    private static final String CONTINUATION = " ... ";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance rather than
     * sharing one.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    private LogMessageFormatter() {}

    /** Returns the complete log line(s) for a message, ending with a line separator. */
    public static String formatMessage(int level, Object sender, Throwable throwable, String format,
                                       Object... arguments) {
        String message = formatMessageString(throwable, format, arguments);
        if (message == null) {
            message = "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[ ").append(levelChar(level)).append(" | ").append(senderName(sender))
          .append(" | ").append(Thread.currentThread().getName())
          .append(" | ").append(DATE_FORMAT.get().format(new Date())).append(" ] ");
        // The limit of -1 keeps trailing empty strings and "\r?\n" accepts both separators. For
        // example "a\r\nb\n" gives ["a", "b", ""], and the loop below drops the last entry, so the
        // result is two lines.
        String[] lines = message.split("\r?\n", -1);
        int n = lines.length;
        // A trailing line separator does not start another continuation line.
        while (n > 1 && lines[n - 1].isEmpty()) {
            n--;
        }
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(CONTINUATION);
            }
            sb.append(lines[i]).append(System.lineSeparator());
        }
        return sb.toString();
    }

    /**
     * Formats the message text: the format with its arguments (used as is when there are none),
     * followed by the stack trace of the throwable, if any. Null if there is neither.
     */
    public static String formatMessageString(Throwable throwable, String format, Object... arguments) {
        String text = format;
        if (format != null && arguments != null && arguments.length > 0) {
            try {
                text = String.format(format, arguments);
            } catch (RuntimeException e) {
                // A malformed format never throws out of the logging. The raw format is logged
                // with the exception text appended.
                text = format + " (bad log format: " + e + ")";
            }
        }
        if (throwable == null) {
            return text;
        }
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // A null text means the message is only the stack trace. printStackTrace ends with a line
        // separator, which formatMessage drops.
        return text == null ? stackTrace.toString() : text + System.lineSeparator() + stackTrace;
    }

    /** E for error and worse (0..3), W for warnings (4), I for notices and infos, D for debug. */
    static char levelChar(int level) {
        // Lower numbers are more severe, so every level up to LEVEL_ERROR, including negative
        // ones, prints as E.
        if (level <= Logging.LEVEL_ERROR) {
            return 'E';
        } else if (level == Logging.LEVEL_WARN) {
            return 'W';
        } else if (level < Logging.LEVEL_DEBUG) {
            return 'I';
        }
        return 'D';
    }

    private static String senderName(Object sender) {
        if (sender == null) {
            return "-";
        }
        Class<?> clazz = sender instanceof Class ? (Class<?>) sender : sender.getClass();
        String name = clazz.getSimpleName();
        // Anonymous and some synthetic classes have an empty simple name, so the fully qualified
        // name is used for them.
        return name.isEmpty() ? clazz.getName() : name;
    }
}
