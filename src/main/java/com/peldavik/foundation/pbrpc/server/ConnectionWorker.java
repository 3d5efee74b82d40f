package com.peldavik.foundation.pbrpc.server;

import com.peldavik.foundation.CpuSet;
import com.peldavik.foundation.pbrpc.channel.SocketChannelWrapper;

import java.util.List;

/**
 * A socket worker of the RPC server: a thread that reads the requests of its connections,
 * hands them to the server's {@link RequestDispatcher} and writes the responses back.
 */
public interface ConnectionWorker {

    void start();

    void shutdown();

    /**
     * Call after shutdown(); it waits until the worker thread has stopped.
     */
    void waitForShutdown();

    void setLabel(String label);

    /** The CPUs the worker thread runs on. */
    CpuSet getCpus();

    /** Takes over an accepted connection. */
    void addConnection(SocketChannelWrapper channel, RequestHistory requestHistory);

    /** One {@link ConnectionSettings} per open connection. */
    List getActiveConnections();

    ConnectionStats getWorkerInfo();
}
