/*
 * Runnable that hands one RPC request to the router's dispatcher when run, passing null as the
 * second argument.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.pbrpc.server.RpcServerRequest;

class RouteTask implements Runnable {

    final RpcServerRequest call;
    final RpcRouter router;

    RouteTask(RpcRouter router, RpcServerRequest call) {
        this.router = router;
        this.call = call;
    }

    @Override
    public void run() {

        router.dispatcher.handleRequest(this.call, null);
    }
}
