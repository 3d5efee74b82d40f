package com.peldavik.maintenance.rpc;

/** Sends a request again from the maintenance thread. */
class RequestTask implements Runnable {
    private final AbstractRpcRequest request;

    RequestTask(AbstractRpcRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        // The request is sent again on the maintenance thread, where ChunkSource calls must be
        // made.
        request.start();
    }
}
