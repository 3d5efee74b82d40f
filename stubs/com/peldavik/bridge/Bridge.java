package com.peldavik.bridge;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the Java side of the project's native library (JNI), which can't be had here. It
 * does the same work in plain Java where that is possible, and reports what the native buffer pool
 * would have been given instead of allocating native memory.
 */
public final class Bridge {

    private static volatile boolean bufferPoolInitialized;

    private Bridge() {
    }

    /** True when the process was started by systemd, which sets INVOCATION_ID for each unit run. */
    public static boolean isSystemdActive() {
        return System.getenv("INVOCATION_ID") != null;
    }

    /** The machine id from /etc/machine-id, trimmed; empty when it can't be read. */
    public static String getMachineUuid() {
        try {
            return new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            return "";
        }
    }

    /** statvfs of the file system holding path: sizes from the JDK, inode counts from stat -f. */
    public static DeviceStat statvfs(String path) throws IOException {
        FileStore store = Files.getFileStore(Paths.get(path));
        long totalInodes = 0;
        long freeInodes = 0;
        try {
            Process stat = new ProcessBuilder("stat", "-f", "-c", "%c %d", path).redirectErrorStream(true).start();
            String[] counts = new String(stat.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim().split("\\s+");
            if (stat.waitFor() == 0 && counts.length == 2) {
                totalInodes = Long.parseLong(counts[0]);
                freeInodes = Long.parseLong(counts[1]);
            }
        } catch (IOException | NumberFormatException e) {
            // no stat tool: inode counts stay 0
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new DeviceStat(store.getTotalSpace(), store.getUsableSpace(), totalInodes, freeInodes);
    }

    /**
     * The kernel log from the journal. The native call takes a command of the form
     * "dmesg/LINES" or "dmesg/LINES/since=MICROS" (microseconds since the epoch); here it is run
     * as journalctl --dmesg with the same line limit and start time. Empty when the journal can't
     * be read.
     */
    public static String getJournalctlContent(String commandLine, boolean ignored) {
        String[] parts = commandLine.split("/");
        java.util.List<String> command = new java.util.ArrayList<>(
                java.util.Arrays.asList("journalctl", "--dmesg", "--no-pager", "--quiet"));
        if (parts.length > 1) {
            command.add("--lines=" + parts[1]);
        }
        if (parts.length > 2 && parts[2].startsWith("since=")) {
            long micros = Long.parseLong(parts[2].substring("since=".length()));
            command.add(String.format("--since=@%d.%06d", micros / 1000000, micros % 1000000));
        }
        try {
            Process journalctl = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String output = new String(journalctl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return journalctl.waitFor() == 0 ? output : "";
        } catch (IOException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** The kernel's clock ticks per second (sysconf(_SC_CLK_TCK)), from getconf; 100 as on Linux. */
    public static long getKernelClockTickRate() {
        try {
            Process getconf = new ProcessBuilder("getconf", "CLK_TCK").redirectErrorStream(true).start();
            String ticks = new String(getconf.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).trim();
            if (getconf.waitFor() == 0) {
                return Long.parseLong(ticks);
            }
        } catch (IOException | NumberFormatException e) {
            // fall through to the Linux default
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 100;
    }

    /**
     * The native pool is not there: buffers come from the Java heap. Only the state is kept, so a
     * second initialization and the shutdown behave as with the native pool.
     */
    public static void initializeBufferPool(boolean enabled, String deviceName, int port, long maxSize,
            long timeout, long statsInterval) {
        bufferPoolInitialized = true;
    }

    public static void shutdownBufferPool() {
        bufferPoolInitialized = false;
    }

    /** Receives the TCP retransmit statistics, one call per remote endpoint, then the end. */
    public interface NetlinkCallbackInterface {
        void handleNetlinkStatistics(String remoteIp, int remotePort, int connections, long rtoOne,
                long rtoTwo, long rtoThree, long rtoFour);

        void endOfNetlinkStatistics();
    }

    /**
     * The native call asks the kernel (sock_diag over netlink) for the TCP connections in
     * retransmission and reports them per remote endpoint. Here the same is read from
     * /proc/net/tcp and /proc/net/tcp6 (connections whose "retrnsmt" count is above 0) and reported
     * at once on the calling thread; the four RTO values are not in those files and are 0. False
     * when neither file can be read.
     */
    public static boolean triggerNetlinkStatisticsOnlyRetransmit(NetlinkCallbackInterface callback) {
        java.util.Map<String, Integer> connections = new java.util.TreeMap<>();
        boolean read = false;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            java.util.List<String> lines;
            try {
                lines = Files.readAllLines(Paths.get(table), StandardCharsets.US_ASCII);
            } catch (IOException e) {
                continue;
            }
            read = true;
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] fields = line.trim().split("\\s+");
                // sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt ...
                if (fields.length > 6 && Long.parseLong(fields[6], 16) > 0) {
                    connections.merge(fields[2], 1, Integer::sum);
                }
            }
        }
        if (!read) {
            return false;
        }
        for (java.util.Map.Entry<String, Integer> endpoint : connections.entrySet()) {
            String[] address = endpoint.getKey().split(":");
            callback.handleNetlinkStatistics(decodeProcAddress(address[0]), Integer.parseInt(address[1], 16),
                    endpoint.getValue(), 0, 0, 0, 0);
        }
        callback.endOfNetlinkStatistics();
        return true;
    }

    /** An address of /proc/net/tcp{,6}: hex 32-bit words in host (little endian) byte order. */
    private static String decodeProcAddress(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int word = 0; word < bytes.length / 4; word++) {
            for (int i = 0; i < 4; i++) {
                bytes[word * 4 + i] = (byte) Integer.parseInt(hex.substring(word * 8 + (3 - i) * 2, word * 8 + (3 - i) * 2 + 2), 16);
            }
        }
        try {
            return java.net.InetAddress.getByAddress(bytes).getHostAddress();
        } catch (java.net.UnknownHostException e) {
            return hex;
        }
    }
}
