package com.peldavik.health;

import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Packet error counts per network interface, as ifconfig shows them (RX errors plus TX errors),
 * read from the kernel's interface table /proc/net/dev.
 */
class NetworkInterfaceStats {

    static final File PROC_NET_DEV = new File("/proc/net/dev");

    /** Column of the receive errors after the interface name; the transmit errors follow 8 later. */
    private static final int RX_ERRORS_COLUMN = 2;
    /**
     * The transmit errors follow the 8 receive columns, so the column is 2 + 8.
     */
    private static final int TX_ERRORS_COLUMN = 10;

    private final Map<String, Long> errorCounts;

    NetworkInterfaceStats(Map<String, Long> errorCounts) {
        this.errorCounts = errorCounts;
    }

    /**
     * Total receive and transmit errors by interface name.
     */
    Map<String, Long> getErrorCounts() {
        return errorCounts;
    }

    /**
     * Reads the table; lines that do not parse are skipped, an unreadable file gives no interfaces.
     */
    static NetworkInterfaceStats read(File file) {
        Map<String, Long> counts = new TreeMap<>();
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    // The two header lines have no interface name.
                    continue;
                }
                // The text after the colon is split on whitespace. E.g. "eth0: 1000 10 3 0 0 0 0 0
                // 2000 20 4" gives 3 receive errors plus 4 transmit errors, 7 in all.
                String[] fields = line.substring(colon + 1).trim().split("\\s+");
                // Fewer than 11 fields means the line cannot hold the transmit errors.
                if (fields.length <= TX_ERRORS_COLUMN) {
                    continue;
                }
                try {
                    // A repeated name replaces the earlier count. The TreeMap keeps names sorted.
                    counts.put(line.substring(0, colon).trim(),
                            Long.parseLong(fields[RX_ERRORS_COLUMN])
                                    + Long.parseLong(fields[TX_ERRORS_COLUMN]));
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, NetworkInterfaceStats.class,
                    "Cannot read file '%s': %s", file.getAbsolutePath(), e);
        }
        return new NetworkInterfaceStats(counts);
    }
}
