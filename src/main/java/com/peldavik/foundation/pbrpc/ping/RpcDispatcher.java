/*
 * Builds and owns one UDP RPC stack: a UdpServer, a UdpRpcTransport on top of it, a
 * RequestDispatcher that routes requests by interface and procedure id, and a
 * PingAvailabilityMonitor that sends pings over the same transport. The constructor registers the
 * monitor's ping handler with the dispatcher. start launches the server before the monitor and
 * blocks until the monitor reports startup, while shutdown signals both to stop and then waits for
 * the monitor thread.
 */
package com.peldavik.foundation.pbrpc.ping;

import com.peldavik.foundation.pbrpc.client.AvailabilityMonitor;

import java.net.InetAddress;

/**
 * Centralized interface to the {@link RequestDispatcher} and the
 * {@link AvailabilityMonitor}.
 */
public class RpcDispatcher {

    private final UdpServer server;

    private final RequestDispatcher handlers;

    private final PingAvailabilityMonitor monitor;

    private final UdpRpcTransport transport;

    public RpcDispatcher() {
        this(0, null);
    }

    public RpcDispatcher(int port, InetAddress[] addresses) {
        this(port, addresses, "default");
    }

    /**
     * The order of construction matters: the transport needs the server, and both the dispatcher
     * and the monitor need the transport.
     */
    public RpcDispatcher(int port, InetAddress[] addresses, String name) {
        server = new UdpServer(port, addresses, name);
        transport = new UdpRpcTransport(server);
        handlers = new RequestDispatcher(transport);
        monitor = new PingAvailabilityMonitor(transport);
        monitor.registerHandlers(handlers);
    }

    public void start() {
        server.start();
        server.setWorkerPriority(10);
        monitor.setPriority(10);
        monitor.start();
        monitor.waitForStartup();
    }

    public void shutdown() {
        monitor.shutdown();
        server.shutdown();
        // The wait for the monitor begins only after both the monitor and the server have been
        // told to stop.
        monitor.waitForShutdown();
    }

    public AvailabilityMonitor getAvailabilityMonitor() {
        return monitor;
    }

    public void register(int interfaceId, int procId, RequestHandler h) {
        handlers.register(interfaceId, procId, h);
    }

    public void unregister(int interfaceId, int procId) {
        handlers.unregister(interfaceId, procId);
    }

    public RpcTransport getTransport() {
        return transport;
    }
}
