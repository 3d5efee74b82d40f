/*
 * Runs one request through the router's dispatcher with a null second argument; RpcRouter builds
 * it only for unregistered targets when direct execution is enabled.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

class DirectRouteTask implements Runnable {

    final RpcServerRequest call;
    final RpcRouter router;

    DirectRouteTask(RpcRouter router, RpcServerRequest call) {
        this.router = router;
        this.call = call;
    }

    @Override
    public void run() {
        // Parses and dispatches the request on the current thread.
        router.dispatcher.handleRequest(this.call, null);
    }
}
