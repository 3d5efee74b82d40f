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
        // Default for handlers without a queue of their own: nothing is reported pending, so
        // callers stop waiting at once.
        return 0;
    }

    /**
     * Reports the requests that have been processing for longer than the interval (nanoseconds);
     * a handler without worker threads of its own has none.
     *
     * @return the number of such requests
     */
    default int checkStalls(long interval) {
        return 0;
    }

    /** @return the priority the requests of the given id get */
    default int getPriority(long id) {
        // Default: requests of every id get the same priority, 0.
        return 0;
    }
}
