/*
 * Gathers machine facts from JVM management beans, system properties and Linux /sys and /proc
 * files. The /sys and /proc files go through read, which yields null when a file cannot be read,
 * so every method falls back to a default. getCpuTopology combines the CPU list in /sys with
 * per-CPU topology and cache files, plus the model name from /proc/cpuinfo, into a CpuTopology.
 * parseCpuList turns the Linux range notation used by those files into sorted CPU ids.
 */
package com.peldavik.foundation;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Facts about the machine and this JVM: memory limits, CPUs, operating system (Linux). */
public final class MemoryInfo {

    private static final Path CPU_DIR = Paths.get("/sys/devices/system/cpu");

    private MemoryInfo() {}

    /** The limit of direct (buffer) memory of this JVM in bytes. */
    public static long getMaxDirectMemory() {
        try {
            HotSpotDiagnosticMXBean bean =
                    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            // The option's value is its text form; 0 (the value when unset) and any parse or
            // lookup failure lead to the fallback below.
            long configured = Long.parseLong(bean.getVMOption("MaxDirectMemorySize").getValue());
            if (configured > 0) {
                return configured;
            }
        } catch (RuntimeException e) {
            // fall through to the JVM's default limit
        }
        // Without -XX:MaxDirectMemorySize, the JVM allows as much direct memory as heap.
        return Runtime.getRuntime().maxMemory();
    }

    /** The direct memory this JVM may still allocate, in bytes. */
    public static long getAvailableDirectMemory() {
        long used = 0;
        // Only the pool named "direct" counts toward the direct-memory limit; a negative usage
        // figure adds nothing.
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            if ("direct".equals(pool.getName())) {
                used += Math.max(0, pool.getMemoryUsed());
            }
        }
        // Clamped at zero in case usage already exceeds the computed limit.
        return Math.max(0, getMaxDirectMemory() - used);
    }

    /** E.g. "Linux 6.1.0 (aarch64)". */
    public static String getOsDescription() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
                + System.getProperty("os.arch") + ")";
    }

    /** The CPUs close to the network interface (null if the system does not tell). */
    public static SortedSet<Integer> getInterfaceLocalCpus(String interfaceName) {
        // Returns null when the interface has no such file, for example when it has no backing
        // device directory.
        String list = read(Paths.get("/sys/class/net", interfaceName, "device", "local_cpulist"));
        return list == null ? null : parseCpuList(list);
    }

    /** The topology of the machine's CPUs, from /sys and /proc/cpuinfo. */
    public static CpuTopology getCpuTopology() {
        // Used only when /sys lists no present CPUs; then the loop below has nothing to scan and
        // the counts fall back to 1 socket, logical cores and 0 L3 caches.
        int logical = Runtime.getRuntime().availableProcessors();
        SortedSet<Integer> cpus = new TreeSet<>();
        String present = read(CPU_DIR.resolve("present"));
        if (present != null) {
            cpus = parseCpuList(present);
            logical = cpus.size();
        }
        Set<String> sockets = new HashSet<>();
        Set<String> cores = new HashSet<>();
        Set<String> l3Caches = new HashSet<>();
        // Each CPU is read separately, and the sets merge CPUs that report the same socket, core
        // or cache into one entry.
        for (int cpu : cpus) {
            Path dir = CPU_DIR.resolve("cpu" + cpu);
            String socket = read(dir.resolve("topology/physical_package_id"));
            String core = read(dir.resolve("topology/core_id"));
            String l3 = read(dir.resolve("cache/index3/shared_cpu_list"));
            if (socket != null) {
                sockets.add(socket);
                // Core ids repeat on each socket, so the key joins socket and core. For example,
                // two sockets with core ids 0..3 give 8 distinct cores. A CPU without a core_id
                // counts as a core of its own.
                cores.add(socket + "/" + (core == null ? "cpu" + cpu : core));
            }
            if (l3 != null) {
                // CPUs that share a cache report the same shared_cpu_list text, so each distinct
                // list counts as one L3 cache.
                l3Caches.add(l3);
            }
        }
        return new CpuTopology(readModelName(), sockets.isEmpty() ? 1 : sockets.size(),
                cores.isEmpty() ? logical : cores.size(), logical, l3Caches.size());
    }

    private static String readModelName() {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/cpuinfo"), StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.startsWith("model name")) {
                    // Takes the text after the first colon of the first matching line.
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (IOException e) {
            // not on Linux
        }
        // Used when /proc/cpuinfo cannot be read or has no "model name" line.
        return System.getProperty("os.arch");
    }

    /** Parses a Linux CPU list such as "0-3,8,10-11". */
    static SortedSet<Integer> parseCpuList(String list) {
        SortedSet<Integer> result = new TreeSet<>();
        // For example, "0-3,8" gives {0,1,2,3,8}. Empty parts such as one after a trailing comma
        // are skipped, so an empty list gives an empty set. A non-numeric part throws
        // NumberFormatException.
        for (String part : list.trim().split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            int dash = part.indexOf('-');
            int from = Integer.parseInt(dash < 0 ? part : part.substring(0, dash));
            int to = dash < 0 ? from : Integer.parseInt(part.substring(dash + 1));
            // A range whose end is below its start adds nothing.
            for (int i = from; i <= to; i++) {
                result.add(i);
            }
        }
        return result;
    }

    private static String read(Path file) {
        try {
            // Trimmed because /sys values end with a newline.
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
