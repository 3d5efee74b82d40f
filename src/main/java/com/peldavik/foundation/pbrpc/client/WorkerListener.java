package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.FailureListener;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;

/**
 * Told when a worker of an {@link RpcWorkerPool} crashed: without it the requests hashed to that
 * worker are never sent, so the crash is fatal.
 */
class WorkerListener implements FailureListener {

    private final RpcWorkerPool pool;

    WorkerListener(RpcWorkerPool pool) {
        this.pool = pool;
    }

    /**
     * Start and stop of a worker need no action; only a crash matters.
     */
    @Override
    public void onStartup() {
    }

    @Override
    public void onShutdown() {
    }

    @Override
    public void onFailure(Throwable failure) {
        // Logged before the handler runs, so the cause is recorded even if the handler ends the
        // process.
        Logging.logError(pool, "RPC client worker crashed", failure);
        FatalErrorHandler.handle(failure);
    }
}
