package com.peldavik.rpc.server;

import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

/**
 * Takes the requests of the interfaces it is registered for (see
 * {@link RpcServer#registerInterfaceWithHandler}) and runs them between start() and shutdown().
 */
public interface ServerLifecycle {

    void start();

    void shutdown();

    /** Hands a received request over for processing. */
    void enqueue(RpcServerRequest request);

    /**
     * Waits up to the timeout for the requests taken so far to finish.
     *
     * @return the number of requests still pending
     */
    default int drain(long timeoutMillis) {
        return 0;
    }

    /** @return the priority the requests of the given id get */
    default int getPriority(long id) {
        return 0;
    }
}
