/*
 * Turns a fatal Throwable into a plain-text report: a header with the crash time and release
 * version, then one section chosen by the throwable's type. The types are checked in a fixed order
 * and the first match wins. Only the unexpected-crash section adds stack traces and a dump of JVM,
 * buffer pool and thread state; buildDiagnostics produces that dump on its own. If building a
 * section throws an Exception, a one-line fallback string is returned instead of the partial
 * report.
 */
package com.peldavik.foundation;

import com.google.common.collect.Lists;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.UnitFormatter;

import java.net.BindException;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.file.AccessDeniedException;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Map;

public class CrashReport {
    /**
     * Month, day and time to the millisecond, with no year; the raw millisecond count is printed
     * beside it for an exact value.
     */
    private static final DateTimeFormatter timestampFormat
            = DateTimeFormatter.ofPattern("MMM dd HH:mm:ss.SSS");

    public static String buildCrashReport(String releaseVersion, Throwable t) {
        StringBuilder builder = new StringBuilder();

        // Read once so the formatted stamp and the raw number in the header describe the same
        // instant.
        long crashTimestampMs = Clock.currentTimeMillis();
        String crashTimestamp = IsoTimestamp.getIsoTimestamp(crashTimestampMs, timestampFormat);

        builder.append("----------------------------------------------------------------\n");
        builder.append("A fatal error occurred at " + crashTimestamp + "("
                + crashTimestampMs + ").\n");
        builder.append("Release version: " + releaseVersion + "\n");
        // Only Exception is caught here, so an Error thrown while building a section still reaches
        // the caller.
        try {
            // For example, an OutOfMemoryError gets only memory advice and no stack trace, because
            // the later branches are never tried.
            if (t instanceof OutOfMemoryError) {
                appendOutOfMemory(t, builder);
            } else if (t instanceof AssertionError) {
                appendAssertion(t, builder);
            } else if (t instanceof AccessDeniedException) {
                appendAccessDenied((AccessDeniedException) t, builder);
            } else if (t instanceof SocketException
                    || t instanceof BindException
                    || t instanceof ConnectException
                    || (t.getCause() != null
                            && (t.getCause() instanceof SocketException
                                    || t.getCause() instanceof BindException
                                    || t.getCause() instanceof ConnectException))) {
                // Matches a socket error itself or one level down as the direct cause; for example
                // a RuntimeException wrapping a ConnectException lands here, while one wrapped
                // twice falls through to the unexpected-crash branch.
                appendGenericFailure(t, builder);
            } else {
                appendUnexpectedCrash(releaseVersion, t, builder);
            }
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // The partial report in builder is discarded, and t is rendered by its toString.
            return "Could not write crash report for service, " + releaseVersion + "," + t
                    + " due to " + e;
        }
    }

    /**
     * Writes only the exception message and a permissions hint, with no stack trace.
     */
    private static void appendAccessDenied(AccessDeniedException t, StringBuilder builder) {
        builder.append("Your service is terminating as it cannot handle the following error gracefully:\n"
                + t.getMessage() + ".\n");
        builder.append("Please check permissions of the file or directory for user 'examplesvc'.\n");
    }

    /**
     * Writes t and its direct cause with all their frames; deeper causes and suppressed exceptions
     * are not included.
     */
    private static void appendStackTrace(Throwable t, StringBuilder builder) {
        builder.append("exception: ");
        builder.append(t.toString());
        builder.append("\n");
        for (StackTraceElement element : t.getStackTrace()) {
            builder.append(element.toString());
            builder.append("\n");
        }
        if (t.getCause() != null) {
            builder.append("\nroot cause: ");
            builder.append(t.getCause());
            builder.append("\n");
            for (StackTraceElement element : t.getCause().getStackTrace()) {
                builder.append(element.toString());
                builder.append("\n");
            }
        }
    }

    /**
     * Chooses advice by a case-sensitive substring of the message, with heap checked first: heap
     * reports the max heap from Runtime.maxMemory, Direct reports the limit from
     * MemoryInfo.getMaxDirectMemory, and anything else, including a null message, gets no
     * recommendation.
     */
    private static void appendOutOfMemory(Throwable t, StringBuilder builder) {
        builder.append("This service exceeded its memory limit and is terminating. ");
        // Appended before the null checks below, so a missing message prints as null.
        builder.append("Detailed reason: " + t.getMessage() + "\n");
        if (t.getMessage() != null && t.getMessage().contains("heap")) {
            long heapSizeBytes = Runtime.getRuntime().maxMemory();
            builder.append("The heap memory limit of the process was "
                    + UnitFormatter.formatBinaryBytes(heapSizeBytes) + " ("
                    + heapSizeBytes + " bytes).\n");
            builder.append("Please increase its heap memory limit by 10%-20% by setting ");
            builder.append("MAX_MEM_<servicetype> in the respective systemd unit or its drop-in.\n");
            builder.append("Cluster deployed pre-3.x may have the setting in /etc/default/examplesvc.\n");
            builder.append("Please refer to the documentation on memory settings for more details.\n");
        } else if (t.getMessage() != null && t.getMessage().contains("Direct")) {
            long heapSizeBytes = MemoryInfo.getMaxDirectMemory();
            builder.append("The buffer memory limit of the process was "
                    + UnitFormatter.formatBinaryBytes(heapSizeBytes) + " ("
                    + heapSizeBytes + " bytes).\n");
            builder.append("Please increase its direct buffer memory limit by 10%-20% by setting ");
            builder.append("MAX_BUFFER_<servicetype> in the respective systemd unit or its drop-in.\n");
            builder.append("Cluster deployed pre-3.x may have the setting in /etc/default/examplesvc.\n");
            builder.append("Please refer to the documentation on memory settings for more details.\n");
        } else {
            builder.append("Unknown reason, can't give recommendations: " + t.getMessage() + "\n");
        }
    }

    /**
     * Records the thread that is building the report, then the assertion's stack trace and its
     * direct cause.
     */
    private static void appendAssertion(Throwable t, StringBuilder builder) {
        builder.append(
                "This service self-terminated due to a failed assertion. Detailed reason: "
                        + t.getMessage() + "\n");
        builder.append("The last log lines above may contain enough information to rectify the problem.\n");
        builder.append("If not, please send an email to support@examplesvc.example that includes");
        builder.append(" this report.\n\n");
        builder.append("\n");
        builder.append("thread: " + Thread.currentThread().getName()
                + " (" + Thread.currentThread().getId() + ")\n");
        appendStackTrace(t, builder);
    }

    /**
     * Writes the message and the cause's toString only; no stack trace or diagnostics follow for
     * these network errors.
     */
    private static void appendGenericFailure(Throwable t, StringBuilder builder) {
        builder.append("Your service is terminating because it can't handle the following error gracefully: "
                + t.getMessage() + "\n");
        if (t.getCause() != null) {
            builder.append("root cause: ");
            builder.append(t.getCause());
            builder.append("\n");
        }
    }

    /**
     * The only section that appends the full diagnostics, which repeat the release version already
     * in the header.
     */
    private static void appendUnexpectedCrash(String releaseVersion, Throwable t,
            StringBuilder builder) {
        builder.append("We are sorry, but your service has terminated itself unexpectedly.\n");
        builder.append("To report this, please send an email to support@examplesvc.example that includes");
        builder.append(" this crash report.\n\n\n");
        builder.append("thread: " + Thread.currentThread().getName()
                + " (" + Thread.currentThread().getId() + ")\n");
        appendStackTrace(t, builder);
        appendDiagnostics(releaseVersion, builder);
    }

    /**
     * Diagnostics without the crash header or any throwable, built on a fresh builder.
     */
    public static String buildDiagnostics(String releaseVersion) {
        StringBuilder builder = new StringBuilder();
        appendDiagnostics(releaseVersion, builder);
        return builder.toString();
    }

    /**
     * Writes JVM and OS system properties, the buffer pool status, then each live thread's stack,
     * with parked, waiting and sleeping threads listed by name only after the full dumps. An
     * Exception keeps what was written so far and appends a note, unlike the fallback in
     * buildCrashReport, which drops the partial text.
     */
    private static void appendDiagnostics(String releaseVersion,
            StringBuilder builder) {
        try {
            builder.append("Release version: ");
            builder.append(releaseVersion);
            builder.append("JVM version: ");
            builder.append(System.getProperty("java.version"));
            builder.append(" ");
            builder.append(System.getProperty("java.vendor"));
            builder.append(" on ");
            builder.append(System.getProperty("os.name"));
            builder.append(" ");
            builder.append(System.getProperty("os.version"));
            builder.append("\n");
            builder.append("\n--- BUFFER POOL ---\n");
            builder.append(BufferPool.getStatus());
            builder.append("\n--- THREAD STATES ---\n");

            // Filled during the single pass and printed after it, so the full stacks of other
            // threads come first.
            Collection<String> parkedThreads = Lists.newArrayList();
            Collection<String> sleepingThreads = Lists.newArrayList();

            for (Map.Entry<Thread, StackTraceElement[]> element :
                Thread.getAllStackTraces().entrySet()) {
                // A thread with an empty stack array is not classified and is printed with its
                // header and no frames.
                if (element.getValue() != null
                        && element.getValue().length > 0) {
                    // Classification looks only at the text of the top frame; for example a frame
                    // containing Unsafe.park counts as parked whatever called it.
                    String topOfStack = String.valueOf(element.getValue()[0]);
                    if (topOfStack.contains("Unsafe.park")
                            || topOfStack.contains("EPollArrayWrapper.epollWait")
                            || topOfStack.contains("Object.wait")) {
                        parkedThreads.add(element.getKey().getName());
                        // Skips the full dump; the name appears in the parked list instead.
                        continue;
                    } else if (topOfStack.contains("Thread.sleep")) {
                        sleepingThreads.add(element.getKey().getName());
                        continue;
                    }
                }
                builder.append("thread: " + element.getKey().getName()
                        + " (" + element.getKey().getId() + ")\n");
                builder.append("\n");
                for (StackTraceElement ele : element.getValue()) {
                    builder.append(ele.toString());
                    builder.append("\n");
                }
                builder.append("\n");
            }

            builder.append("\n--- PARKED THREADS ---\n");
            for (String name : parkedThreads) {
                builder.append("thread: ");
                builder.append(name);
                builder.append("\n\n");
            }
            builder.append("\n--- SLEEPING THREADS ---\n");
            for (String name : sleepingThreads) {
                builder.append("thread: ");
                builder.append(name);
                builder.append("\n\n");
            }
            builder.append("----------------------------------------------------------------\n");
        } catch (Exception e) {
            // The stack trace goes to standard error, separate from the report text.
            e.printStackTrace();
            builder.append("Could not dump stacktraces for service, "
                    + releaseVersion + " due to " + e);
        }
    }
}
