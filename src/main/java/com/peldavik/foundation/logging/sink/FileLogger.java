/*
 * Appends messages to a UTF-8 file through a buffered writer and pauses writing when the file's
 * partition runs low on space. The free-space check runs inside flush(), which sets the lowSpace
 * flag that logFormattedMessage reads before each write. close() flushes and closes the writer
 * once and ignores later calls.
 */
package com.peldavik.foundation.logging.sink;

import com.google.common.base.Charsets;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.logging.SystemLoggingRedirection;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Logger that writes to the specified filename by using a buffered filewriter.
 * The written content is forced to the file on flush().
 */
public class FileLogger implements LogSink, Closeable {

    /**
     * Number of flush() calls between free-space checks while space is sufficient.
     */
    public static final int CHECK_INTERVAL= 1000;
    private final BufferedWriter writer;
    private final String fileName;
    private final SystemLoggingRedirection redirection;
    private final PrintStream errorStream;
    private final File file; // log file
    /**
     * The threshold value in bytes. If the free space of the logging partition is <
     * capacityThreshold, logging to file will be stopped.
     */
    public static final LongConstant capacityThreshold= new LongConstant("logging.capacityThreshold", 10 * 1024 * 1024 * 1024l);
    private int flushCounter= 0;
    private boolean lowSpace= false;
    private boolean closed= false;

    /**
     * CREATE with APPEND keeps earlier file content; an IOException from opening the file
     * propagates to the caller.
     */
    public FileLogger(String filename) throws IOException {
        this.fileName= filename;
        this.writer= Files.newBufferedWriter(Paths.get(filename)
                , Charsets.UTF_8
                , StandardOpenOption.CREATE
                , StandardOpenOption.WRITE
                , StandardOpenOption.APPEND);
        this.errorStream= System.err;
        this.redirection= new SystemLoggingRedirection();
        this.file= new File(filename);
    }

    @Override
    public synchronized void close() {
        // The closed flag makes repeated close() calls return without touching the writer again.
        if (closed) return;
        redirection.restoreSystemLogging();
        closed= true;

        try {
            writer.flush();
            writer.close();
        } catch (IOException ioe) {
            errorStream.println(String.format("Failed to close log file %s due to: %s.", fileName, ioe));
        }
    }

    @Override
    public void logFormattedMessage(String logMessage){
        assert !logMessage.isEmpty();
        if (lowSpace) return;
        try {
            writer.write(logMessage);
        } catch (IOException ioe) {
            // A write to an already closed writer is not reported as an error, but the message is
            // still echoed to the error stream below.
            if (!"Stream closed".equals(ioe.getMessage())) {
                errorStream.println(String.format("Failed to write to log file %s. Error: %s"
                        , fileName, ioe));
            }
            // if writing failed, at least write to stderr
            errorStream.println(logMessage);
        }
    }

    @Override
    public synchronized void flush() {
        // While space is fine the check runs on every 1000th call; once lowSpace is set it runs on
        // every call, so writing resumes on the first flush after usable space is back at or above
        // the threshold (default 10 GiB, so with 4 GiB free, messages are dropped until then).
        if ((++flushCounter) == CHECK_INTERVAL || lowSpace) {
            flushCounter= 0;
            if (file.getUsableSpace() < capacityThreshold.get()) {
                if (!lowSpace) {
                    // The warning is written only on the change into low space, and the
                    // writer.flush() below pushes it to the file.
                    lowSpace= true;
                    try {
                        writer.write("Warning: Logging will be stopped due to the lack of free space.(less than " + capacityThreshold.get() + ")\n");
                    } catch (IOException ioe) {
                        errorStream.println(String.format("Failed to warn about insufficient free space for logging: %s", ioe));
                    }
                }
            } else {
                lowSpace= false;
            }
        }

        try {
            writer.flush();
        } catch (IOException ioe) {
            errorStream.println(String.format("Failed to flush the log file: %s", ioe));
        }
    }
}
