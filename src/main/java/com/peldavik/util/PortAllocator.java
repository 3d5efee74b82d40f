package com.peldavik.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds TCP ports that are free on this host; a port handed out once is not handed out again by
 * this process.
 */
public final class PortAllocator {

    private static final PortAllocator INSTANCE = new PortAllocator();

    private final Set<Integer> handedOut = new HashSet<>();

    private PortAllocator() {}

    public static PortAllocator getInstance() {
        return INSTANCE;
    }

    /** A port no socket is bound to at the moment (chosen by the operating system). */
    public synchronized int findFreePort() {
        // Repeats until the operating system offers a port this process has not handed out yet.
        while (true) {
            // The probe socket is closed before returning, so the port is free only at that
            // moment; another process may still bind it before the caller does.
            try (ServerSocket socket = new ServerSocket(0)) {
                int port = socket.getLocalPort();
                if (handedOut.add(port)) {
                    return port;
                }
            } catch (IOException e) {
                throw new UncheckedIOException("no free port", e);
            }
        }
    }
}
