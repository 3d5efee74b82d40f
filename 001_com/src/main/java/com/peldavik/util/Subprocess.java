package com.peldavik.util;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/** Runs a shell command line and collects its output (stdout and stderr together). */
public final class Subprocess {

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

    private Subprocess() {}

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
        if (!allowedExitCodes.contains(exitCode)) {
            throw new IOException(String.format("command '%s' failed with exit code %d: %s",
                    command, exitCode, output.trim()));
        }
        return new Result(exitCode, output);
    }
}
