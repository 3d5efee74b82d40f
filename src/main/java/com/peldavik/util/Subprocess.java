package com.peldavik.util;

import com.google.common.io.ByteStreams;
import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * Runs a shell command line and collects its output (stdout and stderr together): at once through
 * the static methods, or started and waited for through an instance, which keeps the last
 * command's output.
 */
public class Subprocess {

    /** Exit code and output of a finished command. */
    public static final class Result {
        private final int exitCode;
        private final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }
    }

    private final Collection<Integer> allowedExitCodes;
    private Process process;
    private String output = "";
    private int exitValue;

    public Subprocess() {
        // By default only exit code 0 is accepted.
        this(Collections.singletonList(0));
    }

    /**
     * @param allowedExitCodes the exit codes {@link #startAndWait(String)} accepts; null accepts
     *     every code, and the caller reads it from {@link #getExitValue()}.
     */
    public Subprocess(Collection<Integer> allowedExitCodes) {
        this.allowedExitCodes = allowedExitCodes;
    }

    /** Starts the command: one string is a shell command line, more are its argument vector. */
    public synchronized void run(String... command) throws IOException {
        // A single string goes through /bin/sh -c, so shell quoting, globbing and pipes apply;
        // several strings start the program directly with no shell.
        ProcessBuilder builder = command.length == 1
                ? new ProcessBuilder("/bin/sh", "-c", command[0])
                : new ProcessBuilder(command);
        process = builder.redirectErrorStream(true).start();
        // Closing stdin makes a command that reads input see end of file at once instead of
        // waiting.
        process.getOutputStream().close();
        // Drops the previous command's output; waitFor stores the new one.
        output = "";
    }

    /** Waits for the started command, reads its output and returns its exit code. */
    public int waitFor() throws IOException, InterruptedException {
        // Only the handle is taken under the lock; reading and waiting happen outside it, so
        // getOutput and kill stay callable while the command runs. run must have been called
        // first, or started is null.
        Process started;
        synchronized (this) {
            started = process;
        }
        // stderr is merged into this one stream, and it is read to its end before waitFor, so a
        // command that writes a lot cannot block on a full pipe.
        String text = new String(ByteStreams.toByteArray(started.getInputStream()), StandardCharsets.UTF_8);
        int exitCode = started.waitFor();
        synchronized (this) {
            output = text;
        }
        return exitCode;
    }

    /** Runs the command to its end; throws an IOException unless it exits with an allowed code. */
    public void startAndWait(String command) throws InterruptedException {
        startAndWait(command, allowedExitCodes);
    }

    /**
     * Runs the command to its end; throws an IOException unless it exits with an allowed code (null
     * allows every code).
     */
    @SneakyThrows(IOException.class)
    public void startAndWait(String command, Collection<Integer> allowedExitCodes) throws InterruptedException {
        // SneakyThrows lets the IOException from run or from a refused exit code escape although
        // the signature declares only InterruptedException.
        run(command);
        int exitCode = waitFor();
        synchronized (this) {
            exitValue = exitCode;
        }
        // A null collection accepts every exit code; exitValue is recorded either way.
        if (allowedExitCodes != null && !allowedExitCodes.contains(exitCode)) {
            throw new IOException(String.format("command '%s' failed with exit code %d: %s",
                    command, exitCode, getOutput().trim()));
        }
    }

    /** The exit code of the last command run through startAndWait. */
    public synchronized int getExitValue() {
        return exitValue;
    }

    /** The output of the last command waited for. */
    public synchronized String getOutput() {
        return output;
    }

    /** Ends the started command, if it still runs. */
    public synchronized void kill() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    /** Runs the command; throws an IOException unless it exits with 0. */
    public static String runForOutput(String command) throws IOException, InterruptedException {
        return runForOutputWithCodes(command, Collections.singletonList(0));
    }

    /** Runs the command; throws an IOException unless it exits with one of the allowed codes. */
    public static String runForOutputWithCodes(String command, Collection<Integer> allowedExitCodes)
            throws IOException, InterruptedException {
        return runForResult(command, allowedExitCodes).getOutput();
    }

    /** Runs the command; throws an IOException unless it exits with one of the allowed codes. */
    public static Result runForResult(String command, Collection<Integer> allowedExitCodes)
            throws IOException, InterruptedException {
        Process process = new ProcessBuilder("/bin/sh", "-c", command)
                .redirectErrorStream(true)
                .start();
        process.getOutputStream().close();
        String output = new String(ByteStreams.toByteArray(process.getInputStream()),
                StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        // Unlike the instance methods, allowedExitCodes must not be null here.
        if (!allowedExitCodes.contains(exitCode)) {
            throw new IOException(String.format("command '%s' failed with exit code %d: %s",
                    command, exitCode, output.trim()));
        }
        return new Result(exitCode, output);
    }
}
