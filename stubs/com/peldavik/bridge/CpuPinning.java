package com.peldavik.bridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Stand-in for the native library's CPU pinning calls (see {@link Bridge}), done through Linux's
 * /proc files and the taskset tool instead of system calls.
 */
public final class CpuPinning {

    private CpuPinning() {
    }

    /** The logical CPUs this process may run on (Cpus_allowed_list of /proc/self/status). */
    public static SortedSet<Integer> getAllowedCpus() {
        SortedSet<Integer> cpus = new TreeSet<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status"), StandardCharsets.US_ASCII)) {
                if (line.startsWith("Cpus_allowed_list:")) {
                    for (String range : line.substring(line.indexOf(':') + 1).trim().split(",")) {
                        String[] bounds = range.trim().split("-");
                        int first = Integer.parseInt(bounds[0]);
                        int last = bounds.length > 1 ? Integer.parseInt(bounds[1]) : first;
                        for (int cpu = first; cpu <= last; cpu++) {
                            cpus.add(cpu);
                        }
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            // no /proc: fall through to all processors the JVM sees
        }
        if (cpus.isEmpty()) {
            for (int cpu = 0; cpu < Runtime.getRuntime().availableProcessors(); cpu++) {
                cpus.add(cpu);
            }
        }
        return cpus;
    }

    /** The logical CPUs this process may run on, in ascending order. */
    public static int[] getAvailableCores() {
        return getAllowedCpus().stream().mapToInt(Integer::intValue).toArray();
    }

    /** The number of logical CPUs this process may run on. */
    public static int getCpuCount() {
        return getAllowedCpus().size();
    }

    /**
     * The CPU that handles the socket's incoming packets (SO_INCOMING_CPU): Java has no access to
     * it, so -1 (unknown) is returned, which callers treat as "no CPU known".
     */
    public static int getIncomingCoreForSocket(int fileDescriptor) {
        return -1;
    }

    /**
     * Gives the calling thread a real-time priority, or the nice value fallbackNice when that is
     * not permitted. Neither can be set on a single thread from Java: the thread keeps its
     * scheduling.
     */
    public static void trySetRTPriority(int priority, int fallbackNice) {
    }

    /** Sets the calling thread's nice value: not possible from Java, the thread keeps its own. */
    public static void setPriority(int nice) {
    }

    /** Restricts the calling thread to the given logical CPUs. */
    public static void setThreadAffinity(int[] cpuIds) {
        if (cpuIds == null || cpuIds.length == 0) {
            return;
        }
        StringBuilder list = new StringBuilder();
        for (int cpu : cpuIds) {
            list.append(list.length() == 0 ? "" : ",").append(cpu);
        }
        try {
            Process taskset = new ProcessBuilder("taskset", "-p", "-c", list.toString(), currentThreadId())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            taskset.waitFor();
        } catch (IOException e) {
            // taskset is not installed: the thread keeps its affinity
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Names the calling thread for the operating system (at most 15 characters, as Linux keeps). */
    public static void setNativeThreadName(String name) {
        String shortName = name.length() > 15 ? name.substring(0, 15) : name;
        try {
            Files.write(Paths.get("/proc/thread-self/comm"), shortName.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            // not on Linux: the thread keeps its name
        }
    }

    private static String currentThreadId() throws IOException {
        Path self = Files.readSymbolicLink(Paths.get("/proc/thread-self"));
        return self.getFileName().toString();
    }
}
