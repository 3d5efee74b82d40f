package com.peldavik.net;

import com.google.common.base.Charsets;
import com.peldavik.foundation.logging.Logging;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * Provides the network address of the local default gateway.
 *
 * <p>NOTE: currently this is only implemented for Linux; on other platforms null is returned.
 */
public class DefaultGateway {

    /**
     * Returns network address of the default gateway. May return null if the address cannot be
     * determined.
     */
    public static InetAddress getDefaultGateway() {
        try {
            // Linux routing table; on other systems the read fails and the catch returns null.
            List<String> lines = Files.readAllLines(new File("/proc/net/route").toPath(), Charsets.UTF_8);
            for (String line : lines) {
                // Splits on single whitespace characters; columns are Iface, Destination, Gateway,
                // and so on, so split[2] is the gateway.
                String[] split = line.split("\\s");
                if (split.length > 3 && !line.startsWith("Iface")) { // Skip the header line
                    // Example:
                    // eth0 00000000 040000A0 0003 0 0 0 00000000 0 0 0
                    if (!split[2].matches("[0-9a-fA-F]+")) {
                        // Ignore routing entries without hex address field
                        Logging.logMessage(Logging.LEVEL_INFO, null, "Skipping route entry (address not parsable): %s", line);
                        continue;
                    }

                    // Destination 00000000 marks the default route; the first such line wins.
                    boolean isDefaultRoute = split[1].equals("00000000"); // Destination address
                    if (!isDefaultRoute) {
                        Logging.logMessage(Logging.LEVEL_INFO, null, "Skipping route entry (not default route): %s", line);
                        continue;
                    }
                    byte[] addressDecoded = new byte[4];
                    // The hex field is the address in little-endian byte order, so pairs are read
                    // from the end: "040000A0" gives 160.0.0.4. Fields shorter than 8 digits throw
                    // and end in null.
                    for (int i = 0; i < 4; ++i) {
                        addressDecoded[i] =
                                (byte)
                                        Integer.parseInt(
                                                "" + split[2].charAt(6 - i * 2) + split[2].charAt(7 - i * 2), 16);
                    }
                    InetAddress result = InetAddress.getByAddress(addressDecoded);
                    Logging.logMessage(Logging.LEVEL_INFO, null, "Using default gateway address: %s", result);
                    return result;
                }
            }
            Logging.logMessage(Logging.LEVEL_INFO, null, "No default gateway found.");
            return null;
        } catch (Exception e) {
            Logging.logError(Logging.LEVEL_WARN, null, "Extracting default gateway failed", e);
            return null;
        }
    }
}
