/*
 * Deferred send for a request dispatched with runAsync: the executor runs it later, and it starts
 * the request's latency tracking with markSent before delivering the request to the wrapped
 * callback.
 */
package com.peldavik.maintenance.rpc;

import com.peldavik.foundation.concurrent.Callback;

class SendResponseTask implements Runnable {
    final RpcRequest request;
    final Callback callback;

    final LocalRequestLimiter owner;

    SendResponseTask(LocalRequestLimiter owner,
                     RpcRequest request,
                     Callback callback) {
        this.owner = owner;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void run() {
        request.markSent();
        request.deliver(callback);
    }
}
